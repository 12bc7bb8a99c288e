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
        List<String> list = new ArrayList<>();
        list.add("aa");
        list.add("bb");
        list.add("cc");
        headersList.add(list);

        // Raw List types nest per sheet, then per row, then cell values; here one row holds "1",
        // "2", "3" under the headers aa, bb, cc.
        List<List<List>> rowsList = new ArrayList<>();
        List<List> list01 = new ArrayList<>();
        List list02 = new ArrayList();
        list02.add("1");
        list02.add("2");
        list02.add("3");
        list01.add(list02);
        rowsList.add(list01);
        ExcelGenDto excelGenDto = new ExcelGenDto(sheetNameList, headersList, rowsList);
        assertEquals(Constants.SUCCESS.intValue(), excelService.genExcel(excelGenDto, "报表测试"));

        try (Workbook workbook = WorkbookFactory.create(new File(reportFolder, "报表测试.xlsx"))) {
            Sheet sheet = workbook.getSheet("sheet01");
            for (int i = 0; i < 3; i++) {
                assertEquals(list.get(i), sheet.getRow(0).getCell(i).getStringCellValue());
                assertEquals(list02.get(i), sheet.getRow(1).getCell(i).getStringCellValue());
            }
        }
    }
}
