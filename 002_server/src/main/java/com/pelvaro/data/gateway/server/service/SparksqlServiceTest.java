/*
 * Asks SparksqlService for an ExcelGenDto built from a fixed local directory path and prints its
 * contents to standard output, inside a Spring Boot context run by SpringRunner. Nothing is
 * asserted, so the test checks only that building and walking the result does not throw.
 */
package com.pelvaro.data.gateway.server.service;

import com.pelvaro.data.gateway.server.dto.ExcelGenDto;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@SpringBootTest
@RunWith(SpringRunner.class)
public class SparksqlServiceTest {

    @Autowired
    private SparksqlService sparksqlService;

    @Test
    public void testGenExcel() {
        // Every later loop dereferences resultDto and its lists, so a null result or null list
        // here fails the test with a NullPointerException.
        ExcelGenDto resultDto = sparksqlService.getResultDto(
                "/Users/developer/git-repo/bi-report/sqls/demo");

        List<String> sheetNameList = resultDto.getSheetNameList();
        for (String sheetName : sheetNameList) {
            System.out.println("sheetName--" + sheetName);
        }

        List<List<String>> headersList = resultDto.getHeadersList();
        for (List<String> list : headersList) {
            for (String header : list) {
                System.out.println(header);
            }
        }

        // Walks sheet, then row, then cell and prints each value with toString, so a null cell
        // would throw.
        List<List<List>> rowsList = resultDto.getRowsList();
        for (List<List> list : rowsList) {
            for (List rows : list) {
                for (Object row : rows) {
                    System.out.println(row.toString());
                }
            }
        }
    }
}
