/*
 * Gets wall-clock time over NTP from a fixed server list. syncInBackground queues syncWithServers
 * on the shared report executor. syncWithServers asks each server in turn through fetchNtpTime and
 * stops at the first valid reply, passing the millisecond time to the listener's onSuccess. Once
 * every server has failed, it passes the last failure message to the listener's error handler
 * instead. fetchNtpTime sends one UDP request, decodes the transmit timestamp and adds half the
 * measured round trip.
 */
package com.data.link.sdk.report.cache;

import android.util.Log;

import com.data.link.sdk.internal.core.report.cache.TimeSyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 可靠时间同步
 */
public abstract class NtpClient {

    // NTP服务器列表
    public static final String[] servers = {
            "time.cloudflare.com",                      // Cloudflare
            "ntp.aliyun.com",                           // 阿里云
            "ntp.tencent.com",                          // 腾讯云
            "time.google.com",                          // Google
            "time.apple.com",                           // Apple
            "time.windows.com"                          // Microsoft
    };

    /**
     * 异步同步NTP时间（不阻塞调用线程）
     *
     * @param listener 时间同步监听器
     */
    public static void syncInBackground(TimeListener listener) {
        ReportExecutor reportExecutor = ExecutorHolder.instance;
        Runnable task = () -> syncWithServers(listener);
        // ensureExecutor must run before the executor field is read, because the task is submitted
        // straight to that field.
        reportExecutor.ensureExecutor();
        reportExecutor.executor.execute(task);
    }


    /**
     * 尝试多个NTP服务器同步时间
     *
     * @param listener 时间同步监听器
     */
    public static void syncWithServers(TimeListener listener) {
        Exception lastException = null;

        // Servers are tried in array order, so earlier entries win whenever they answer.
        for (String server : servers) {
            try {
                long ntpTime = fetchNtpTime(server);

                // With a null listener the result is dropped. A non-null listener must be a
                // TimeSyncTask, because it is cast to that type to deliver results.
                if (listener != null) {
                    ((TimeSyncTask) listener).onSuccess(ntpTime);
                }

                return;

            } catch (Exception e) {
                lastException = e;
                Logger.logIfEnabled(Log.ERROR, "NTP server failed: " + server + " -> " + e.getMessage());
            }
        }

        if (listener != null) {
            // The message comes from the last server's exception and may itself be null for an
            // exception without a message.
            String msg = lastException != null ? lastException.getMessage() : "All NTP servers failed";
            ((TimeSyncTask) listener).errorHandler.onError(msg);
        }
    }

    /**
     * 从指定NTP服务器获取时间
     *
     * @param server NTP服务器地址
     * @return 服务器时间戳（毫秒）
     * @throws IOException 网络异常
     */
    public static long fetchNtpTime(String server) throws IOException {
        DatagramSocket socket = null;
        try {
            // 创建UDP套接字
            socket = new DatagramSocket();
            // The timeout bounds receive, so a silent server raises SocketTimeoutException, an
            // IOException, and the caller moves on.
            socket.setSoTimeout(3000); // 3秒超时

            InetAddress address = InetAddress.getByName(server);
            // The request and reply are both 48 bytes, and the same buffer receives the reply,
            // overwriting the request.
            byte[] buf = new byte[48];

            // NTP请求：设置第一个字节为0x1B（表示客户端请求）
            buf[0] = 0x1B;

            // Port 123 is the standard NTP port.
            DatagramPacket request = new DatagramPacket(buf, buf.length, address, 123);

            // nanoTime is monotonic, so wall-clock changes during the exchange do not distort the
            // round trip.
            long start = System.nanoTime(); // 请求开始时间

            // 发送请求
            socket.send(request);

            // 接收响应
            DatagramPacket response = new DatagramPacket(buf, buf.length);
            socket.receive(response);

            long end = System.nanoTime(); // 响应接收时间

            // 解析服务器时间（从第40字节开始）
            long seconds = 0;
            // Bytes 40 to 43 hold the big-endian seconds of the server's transmit timestamp.
            // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
            for (int i = 40; i <= 43; i++) {
                seconds = (seconds << 8) | (buf[i] & 0xFF);
            }

            long fraction = 0;
            // Bytes 44 to 47 hold the fraction of a second in units of 1/2^32; for example,
            // 0x80000000 divides to 0.5 and adds 500 ms.
            for (int i = 44; i <= 47; i++) {
                fraction = (fraction << 8) | (buf[i] & 0xFF);
            }

            // 将NTP时间戳转换为Unix时间戳
            // 计算公式解释：
            //    Java时间戳（毫秒） = (NTP秒 - 1970到1900的秒数) * 1000 + NTP分数转换的毫秒
            long ntpTime = (seconds - 2208988800L) * 1000 + (long) ((fraction / 4294967296.0) * 1000);

            // 计算网络延迟（往返时间的一半）
            long delay = (end - start) / 1_000_000;

            // 补偿网络延迟
            ntpTime += delay / 2;

            // Example: a 40 ms round trip adds 20 ms. A reply with zero seconds gives a negative
            // time and is rejected here, so syncWithServers moves on to the next server.
            if (ntpTime <= 0) {
                throw new IOException("Invalid NTP response time.");
            }

            Date serverTime = new Date(ntpTime);
            // These debug lines format in the device's default time zone, unlike the UTC event
            // times.
            Logger.logIfEnabled(Log.DEBUG, "server Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(serverTime));

            long currentTimeMillis = System.currentTimeMillis();
            Date date = new Date(currentTimeMillis);
            Logger.logIfEnabled(Log.DEBUG, "device Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));

            Date trueTime = new Date(ntpTime);
            Logger.logIfEnabled(Log.DEBUG, "true Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(trueTime));
            Logger.logIfEnabled(Log.DEBUG, "time sync ------------------------- url: "+ server);

            return ntpTime;

        } finally {
            if (socket != null) {
                // Closing in finally releases the socket after timeouts and rejected replies as
                // well.
                socket.close();
            }
        }
    }

}
