/*
 * Writes an ExcelGenDto as <title>.xlsx into the report folder: one sheet per sheet name, its
 * headers in the first row and its rows below, each cell holding its value's text.
 */
package com.pelvaro.data.gateway.server.service.impl;

import com.pelvaro.data.gateway.server.common.Constants;
import com.pelvaro.data.gateway.server.dto.ExcelGenDto;
import com.pelvaro.data.gateway.server.service.ExcelService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ExcelServiceImpl implements ExcelService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelServiceImpl.class);

    @Value("${report.folder}")
    private String reportFolder;

    /**
     * The three lists of the dto are matched by index i, so headersList and rowsList need at least
     * as many entries as sheetNameList; any exception, including a short list, is logged and gives
     * Constants.FAIL.
     */
    @Override
    public int genExcel(ExcelGenDto resultDto, String title) {
        File folder = new File(reportFolder);
        try (Workbook workbook = new XSSFWorkbook()) {
            for (int i = 0; i < resultDto.getSheetNameList().size(); i++) {
                // POI throws on a duplicate or invalid sheet name, which ends the whole call with
                // FAIL and writes no file.
                Sheet sheet = workbook.createSheet(resultDto.getSheetNameList().get(i));
                writeRow(sheet.createRow(0), resultDto.getHeadersList().get(i));
                List<List> rows = resultDto.getRowsList().get(i);
                for (int j = 0; j < rows.size(); j++) {
                    // Data starts at row 1 below the header: rows.get(0) lands in row 1,
                    // rows.get(2) in row 3.
                    writeRow(sheet.createRow(j + 1), rows.get(j));
                }
            }
            // The folder must exist before the stream opens; a file with the same title is
            // overwritten.
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(folder, title + ".xlsx"))) {
                workbook.write(out);
            }
            return Constants.SUCCESS;
        } catch (Exception e) {
            LOGGER.error("Cannot write the workbook {}", title, e);
            return Constants.FAIL;
        }
    }

    /**
     * A null value leaves its cell out but keeps later values in their own columns; every cell
     * holds text, so numbers lose their numeric type.
     */
    private void writeRow(Row row, List values) {
        for (int i = 0; i < values.size(); i++) {
            if (null != values.get(i)) {
                row.createCell(i).setCellValue(values.get(i).toString());
            }
        }
    }
}
