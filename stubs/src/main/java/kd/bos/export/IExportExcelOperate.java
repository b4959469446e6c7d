// Stand-in for the host platform: a view that exports its data to Excel itself.
package kd.bos.export;

public interface IExportExcelOperate {
    void exportExcel();

    String exportExcelReturnUrl();
}
