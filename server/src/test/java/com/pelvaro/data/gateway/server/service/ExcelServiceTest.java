/*
 * Builds a one-sheet ExcelGenDto by hand and passes it to ExcelService.genExcel with a fixed name,
 * inside a Spring Boot context run by SpringRunner, then reads the workbook back.
 */
package com.pelvaro.data.gateway.server.service;

import com.pelvaro.data.gateway.server.common.Constants;
import com.pelvaro.data.gateway.server.dto.ExcelGenDto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@SpringBootTest
@RunWith(SpringRunner.class)
public class ExcelServiceTest {

    @Autowired
    private ExcelService excelService;

    @Value("${report.folder}")
    private String reportFolder;

    @Test
    public void testGenExcel() throws Exception {
        // The sheet-name list, headersList and rowsList are filled in step, so index 0 of each
        // describes the same single sheet.
        List<String> sheetNameList = new ArrayList<>();
        sheetNameList.add("sheet01");
        List<List<String>> headersList = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        headers.add("aa");
        headers.add("bb");
        headers.add("cc");
        headersList.add(headers);

        // Raw List types nest per sheet, then per row, then cell values; here one row holds "1",
        // "2", "3" under the headers aa, bb, cc.
        List<List<List>> rowsList = new ArrayList<>();
        List<List> rows = new ArrayList<>();
        List row = new ArrayList();
        row.add("1");
        row.add("2");
        row.add("3");
        rows.add(row);
        rowsList.add(rows);
        ExcelGenDto excelGenDto = new ExcelGenDto(sheetNameList, headersList, rowsList);
        assertEquals(Constants.SUCCESS.intValue(), excelService.genExcel(excelGenDto, "报表测试"));

        try (Workbook workbook = WorkbookFactory.create(new File(reportFolder, "报表测试.xlsx"))) {
            Sheet sheet = workbook.getSheet("sheet01");
            for (int i = 0; i < headers.size(); i++) {
                assertEquals(headers.get(i), sheet.getRow(0).getCell(i).getStringCellValue());
                assertEquals(row.get(i), sheet.getRow(1).getCell(i).getStringCellValue());
            }
        }
    }
}
