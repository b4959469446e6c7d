// Stand-in for the host platform: formatting options of the KSQL translator (none are read).
package kd.bos.ksql.formater;

public class FormatOptions {
}
