// Stand-in for the platform's print data source: what a print template reads.
package kd.bos.print.core.data.datasource;

public class DataSource {
}
