/*
 * Stand-in for the CDP Hive build's org.apache.hadoop.hive.ql.metadata.Hive, which no registry
 * serves: getTable and the three load methods in the argument types that Shim_cdpd's calls compile
 * to. It reaches no metastore and moves no file; it records each call it gets, the method's name
 * followed by its arguments, in calls.
 */
package org.apache.hadoop.hive.ql.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.AcidUtils;
import org.apache.hadoop.hive.ql.plan.LoadTableDesc.LoadFileType;

public class Hive {

    public final List<List<Object>> calls = new ArrayList<>();

    private void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    public Table getTable(String dbName, String tableName) throws HiveException {
        record("getTable", dbName, tableName);
        // Builds the Table from the two names alone, where the real Hive fetches it and throws
        // HiveException for an unknown table.
        return new Table(dbName, tableName);
    }

    public void loadTable(Path loadPath, String tableName, LoadFileType loadFileType, boolean isSrcLocal,
            boolean isSkewedStoreAsSubdir, boolean isAcidIUDoperation, boolean resetStatistics, Long writeId,
            int stmtId, boolean isInsertOverwrite, boolean isDirectInsert) throws HiveException {
        record("loadTable", loadPath, tableName, loadFileType, isSrcLocal, isSkewedStoreAsSubdir,
                isAcidIUDoperation, resetStatistics, writeId, stmtId, isInsertOverwrite, isDirectInsert);
    }

    public Partition loadPartition(Path loadPath, Table tbl, Map<String, String> partSpec, LoadFileType loadFileType,
            boolean inheritTableSpecs, boolean inheritLocation, boolean isSkewedStoreAsSubdir, boolean isSrcLocal,
            boolean isAcidIUDoperation, boolean resetStatistics, Long writeId, int stmtId, boolean isInsertOverwrite,
            boolean isDirectInsert) throws HiveException {
        record("loadPartition", loadPath, tbl, partSpec, loadFileType, inheritTableSpecs, inheritLocation,
                isSkewedStoreAsSubdir, isSrcLocal, isAcidIUDoperation, resetStatistics, writeId, stmtId,
                isInsertOverwrite, isDirectInsert);
        // Always null, where the real method returns the loaded Partition.
        return null;
    }

    public Map<Map<String, String>, Partition> loadDynamicPartitions(Path loadPath, String tableName,
            Map<String, String> partSpec, LoadFileType loadFileType, int numDP, int numLB, boolean isAcid,
            Long writeId, int stmtId, boolean resetStatistics, AcidUtils.Operation operation,
            boolean isInsertOverwrite, boolean isDirectInsert) throws HiveException {
        record("loadDynamicPartitions", loadPath, tableName, partSpec, loadFileType, numDP, numLB, isAcid,
                writeId, stmtId, resetStatistics, operation, isInsertOverwrite, isDirectInsert);
        // Always null, where the real method returns the loaded partitions by spec.
        return null;
    }
}
