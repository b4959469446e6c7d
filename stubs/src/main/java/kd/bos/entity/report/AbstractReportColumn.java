// Stand-in for the host platform: a column or column group of a report list.
package kd.bos.entity.report;

import java.io.Serializable;

public abstract class AbstractReportColumn implements Serializable {
    private static final long serialVersionUID = 1L;
}
