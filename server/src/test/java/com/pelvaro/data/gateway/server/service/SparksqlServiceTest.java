/*
 * Asks SparksqlService for an ExcelGenDto built from the demo folder sqls/demo, prints its
 * contents to standard output and asserts its sheet names, headers and rows, inside a Spring Boot
 * context run by SpringRunner.
 */
package com.pelvaro.data.gateway.server.service;

import com.pelvaro.data.gateway.server.dto.ExcelGenDto;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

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
    public void testGetResultDto() {
        // Every later loop dereferences resultDto and its lists, so a null result or null list
        // here fails the test with a NullPointerException.
        ExcelGenDto resultDto = sparksqlService.getResultDto("sqls/demo");

        List<String> sheetNameList = resultDto.getSheetNameList();
        for (String sheetName : sheetNameList) {
            System.out.println("sheetName--" + sheetName);
        }

        List<List<String>> headersList = resultDto.getHeadersList();
        for (List<String> headers : headersList) {
            for (String header : headers) {
                System.out.println(header);
            }
        }

        // Walks sheet, then row, then cell and prints each value with toString, so a null cell
        // would throw.
        List<List<List>> rowsList = resultDto.getRowsList();
        for (List<List> rows : rowsList) {
            for (List row : rows) {
                for (Object value : row) {
                    System.out.println(value.toString());
                }
            }
        }

        assertEquals(Arrays.asList("sales", "users"), sheetNameList);
        assertEquals(Arrays.asList(Arrays.asList("region", "total"), Arrays.asList("id", "name")), headersList);
        assertEquals(Arrays.asList(
                Arrays.asList(Arrays.asList("north", 15L), Arrays.asList("south", 20L)),
                Arrays.asList(Arrays.asList(1, "alice"), Arrays.asList(2, "bob"))), rowsList);
    }
}
