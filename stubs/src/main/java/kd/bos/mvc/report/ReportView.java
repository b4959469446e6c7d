// Stand-in for the host platform: the view of a report form: the plain view plus its report cache, report list and refresh
// count; its controller reloads by refreshing; it exports its list itself, recording each export with the report type the
// thread cache holds ("report:type") and downloading the file: a CSV file in a temp folder of the list's column captions,
// then its rows.
package kd.bos.mvc.report;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;

public class ReportView extends AbstractFormView implements IReportView, kd.bos.export.IExportExcelOperate {
    private boolean largeData;
    private boolean exportLimit;
    private int refreshCount;

    private final java.util.List<String> exports = new java.util.ArrayList<>();

    public ReportView(FormShowParameter showParameter, IDataModel model) {
        super(showParameter, model);
        putService(kd.bos.mvc.form.IFormController.class, new kd.bos.mvc.form.IFormController() {
            public kd.bos.form.IFormView getView() {
                return ReportView.this;
            }

            public void loadData() {
                refresh();
            }
        });
    }

    public void exportExcel() {
        download(exportExcelReturnUrl());
    }

    public String exportExcelReturnUrl() {
        exports.add(String.valueOf(kd.bos.cache.ThreadCache.get("report:type")));
        return writeCsv();
    }

    /** Writes the report list's column captions, then its rows, to a new CSV file in a temp folder; gives its path. */
    public String writeCsv() {
        kd.bos.report.AbstractReportListModel list = getReportList().getReportModel();
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add(list.getColumns().stream().map(column -> csv(column.getCaption())).collect(Collectors.joining(",")));
        for (Object row : list.getRows()) {
            lines.add(!(row instanceof DynamicObject) ? csv(row) : list.getColumns().stream()
                    .map(column -> csv(((DynamicObject)row).get(column.getFieldKey()))).collect(Collectors.joining(",")));
        }
        try {
            Path file = Files.createTempFile("report_" + getPageId() + "_", ".csv");
            file.toFile().deleteOnExit();
            return Files.write(file, lines, StandardCharsets.UTF_8).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String csv(Object value) {
        String text = value == null ? "" : value.toString();
        return text.matches("(?s).*[\",\r\n].*") ? '"' + text.replace("\"", "\"\"") + '"' : text;
    }

    /** The report type of each export made. */
    public java.util.List<String> getExports() {
        return exports;
    }

    public IReportCache getReportCache() {
        return ReportCacheManager.getInstance().getCache();
    }

    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    public boolean isLargeData() {
        return largeData;
    }

    public void setLargeData(boolean largeData) {
        this.largeData = largeData;
    }

    public boolean isExportLimit() {
        return exportLimit;
    }

    public void setExportLimit(boolean exportLimit) {
        this.exportLimit = exportLimit;
    }

    /** Re-queries the report; the stand-in counts it. */
    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
