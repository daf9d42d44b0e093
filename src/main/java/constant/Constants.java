/*
 * Holds one shared time constant, a far-off end moment at the last second of its year.
 */
package constant;

import java.time.LocalDateTime;

public class Constants {

    /**
     * 未指定结束时间的简单任务的结束时间
     */
    public final static LocalDateTime DEFAULT_END_TIME = LocalDateTime.of(2099, 12, 31, 23, 59, 59);

}
