// Stand-in for com.xiaomi.channel.commonutils.logger.LoggerInterface of the Xiaomi push SDK, a closed
// binary that no registry serves: the hook through which the SDK hands its log lines to the app.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {

    void log(String content);

    void log(String content, Throwable t);

    void setTag(String tag);
}
