/*
 * Runs each .sql file of a folder, in file-name order, on one embedded local SparkSession and
 * collects the results into an ExcelGenDto: one sheet per file, named after it, with the result's
 * column names as headers and its rows as values.
 */
package com.pelvaro.data.gateway.server.service.impl;

import com.pelvaro.data.gateway.server.dto.ExcelGenDto;
import com.pelvaro.data.gateway.server.service.SparksqlService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.springframework.stereotype.Service;

@Service
public class SparksqlServiceImpl implements SparksqlService {

    private SparkSession sparkSession;

    @Override
    public ExcelGenDto getResultDto(String name) {
        File[] sqlFiles = new File(name).listFiles((dir, fileName) -> fileName.endsWith(".sql"));
        if (null == sqlFiles || sqlFiles.length == 0) {
            return null;
        }
        Arrays.sort(sqlFiles);
        List<String> sheetNameList = new ArrayList<>();
        List<List<String>> headersList = new ArrayList<>();
        List<List<List>> rowsList = new ArrayList<>();
        try {
            for (File sqlFile : sqlFiles) {
                String sql = new String(Files.readAllBytes(sqlFile.toPath()), StandardCharsets.UTF_8);
                Dataset<Row> result = getSparkSession().sql(sql);
                sheetNameList.add(sqlFile.getName().substring(0, sqlFile.getName().length() - ".sql".length()));
                headersList.add(Arrays.asList(result.columns()));
                List<List> rows = new ArrayList<>();
                for (Row row : result.collectAsList()) {
                    List values = new ArrayList();
                    for (int i = 0; i < row.length(); i++) {
                        values.add(row.get(i));
                    }
                    rows.add(values);
                }
                rowsList.add(rows);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
        return new ExcelGenDto(sheetNameList, headersList, rowsList);
    }

    /**
     * Built on first use with the application's class loader as the thread's context class
     * loader, since Hadoop's shutdown hook is loaded through it.
     */
    private synchronized SparkSession getSparkSession() {
        if (null == sparkSession) {
            Thread thread = Thread.currentThread();
            ClassLoader contextClassLoader = thread.getContextClassLoader();
            thread.setContextClassLoader(getClass().getClassLoader());
            try {
                sparkSession = SparkSession.builder()
                        .appName("sparksql-service")
                        .master("local[*]")
                        .config("spark.driver.host", "127.0.0.1")
                        .config("spark.driver.bindAddress", "127.0.0.1")
                        .config("spark.ui.enabled", "false")
                        .getOrCreate();
            } finally {
                thread.setContextClassLoader(contextClassLoader);
            }
        }
        return sparkSession;
    }
}
