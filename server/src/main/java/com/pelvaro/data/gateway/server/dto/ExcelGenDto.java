/*
 * Bundles what the query service builds and the Excel service consumes: a list of strings, a list
 * of string lists, and a list of row lists. The constructor fills all three, and the setters can
 * replace any of them later.
 */
package com.pelvaro.data.gateway.server.dto;

import java.util.List;

public class ExcelGenDto {

    private List<String> sheetNameList;
    private List<List<String>> headersList;
    /**
     * Each row is a raw List, so its cells carry no element type.
     */
    private List<List<List>> rowsList;

    public ExcelGenDto(List<String> sheetNameList, List<List<String>> headersList, List<List<List>> rowsList) {
        this.sheetNameList = sheetNameList;
        this.headersList = headersList;
        this.rowsList = rowsList;
    }

    public List<String> getSheetNameList() {
        return sheetNameList;
    }

    public void setSheetNameList(List<String> sheetNameList) {
        this.sheetNameList = sheetNameList;
    }

    public List<List<String>> getHeadersList() {
        return headersList;
    }

    public void setHeadersList(List<List<String>> headersList) {
        this.headersList = headersList;
    }

    public List<List<List>> getRowsList() {
        return rowsList;
    }

    public void setRowsList(List<List<List>> rowsList) {
        this.rowsList = rowsList;
    }
}
