// Stand-in for the EM's Thrift type METRIC_TYPE: the kinds of metric point.
package com.zaldetra.ctmem.thrift;

public enum METRIC_TYPE {
    COUNT, GAUGE, HISTOGRAM, DISTRIBUTION
}
