/*
 * The agent's start and its log, and the static hooks that the transformer inserts into the
 * game's classes. premain resolves the settings, reads the baseline from the jar on disk and
 * registers the transformer. log writes one whole line to the file named by the log setting, or
 * to standard error when it is empty.
 */
package astats;

import astats.transformer.ActiveStatsTransformer;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;

public final class ActiveStats {

    // 日志去处: 第一次写时按 log / log.append 打开, 之后整个运行都用它
    private static PrintStream out;

    private ActiveStats() {
        // 不实例化
    }

    /** -javaagent 入口: 配置行 -> 基准 (必须先于游戏类加载) -> 注册改写器。 */
    public static void premain(String args, Instrumentation inst) {
        write(AstatsConfig.startupLine());
        write(AstatsConfig.detailLine());
        ActiveStatsTransformer.initBaseline();
        Runtime.getRuntime().addShutdownHook(new Thread("astats-status") {
            @Override
            public void run() {
                PatchStatus.report();
            }
        });
        inst.addTransformer(new ActiveStatsTransformer());
    }

    /** 一行日志, 前缀 [astats]。 */
    public static void log(String msg) {
        write("[astats]" + msg);
    }

    private static synchronized void write(String line) {
        try {
            if (out == null) {
                String path = AstatsConfig.get("log", "").trim();
                // log.append=false: 本次运行的第一行起重写文件
                out = path.isEmpty() ? System.err
                        : new PrintStream(new FileOutputStream(path,
                                AstatsConfig.getBoolean("log.append", false)), true, "UTF-8");
            }
            out.println(line);
            out.flush();
        } catch (Throwable t) {
            // 文件打不开: 这一行退回 stderr
            System.err.println(line);
        }
    }
}
