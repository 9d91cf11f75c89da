/*
 * Prints a runtime status report to the sender: proxy start time and uptime, two CPU usage
 * readings from getProcessorUsage with false and true alongside thread and core counts, heap
 * memory figures, buffer-pool memory and the sum of used memory. All memory values are whole
 * mebibytes, obtained by dividing byte counts by 1024 twice. The block is framed by SEP lines.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.api.utils.TimeUtil;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.statistics.StatisticsManagerImpl;

public class ConsoleCpuCommand extends CommandNodeBungee {


    public ConsoleCpuCommand(CommandNodeBungee parentNode) {
        super(parentNode, "cpu");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_CPU_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        // Each figure is truncated on its own, so 536870912 bytes becomes 512. Used heap is then
        // derived from the truncated total and free values, so it can differ by one from an exact
        // byte calculation.
        long maxHeapMem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        long totalHeapMem = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long freeHeapMem = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        long usedHeapMem = totalHeapMem - freeHeapMem;
        // BungeeCord.UPTIME is treated as epoch milliseconds both here and in the uptime below.
        // The date is formatted in the JVM default time zone.
        String uptimeDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(BungeeCord.UPTIME));

        sender.sendMessage(SEP);
        // Uptime in seconds is the elapsed milliseconds integer-divided by 1000, so 90500 ms gives
        // 90. That value is then formatted by TimeUtil with the sender's message settings.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.PROXY_UPTIME
                .replace("uptime_data", uptimeDate)
                .replace("uptime_time", TimeUtil.formatTime(((System.currentTimeMillis() - BungeeCord.UPTIME) / 1000), getMessagesSettings(sender)))
        );
        sender.sendMessage(" ");
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.PROXY_CPU_USAGE
                .replace("cpu", StatisticsManagerImpl.getProcessorUsage(false))
                .replace("threads", "" + ManagementFactory.getThreadMXBean().getThreadCount()));
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.PROCESSOR_CPU_USAGE
                .replace("cpu", StatisticsManagerImpl.getProcessorUsage(true))
                .replace("cores", "" + Runtime.getRuntime().availableProcessors()));
        sender.sendMessage(" ");
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.MAXIMUM_HEAP_MEMORY.replace("memory", "" + maxHeapMem));
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TOTAL_HEAP_MEMORY.replace("memory", "" + totalHeapMem));
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.FREE_HEAP_MEMORY.replace("memory", "" + freeHeapMem));
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.USED_HEAP_MEMORY.replace("memory", "" + usedHeapMem));
        sender.sendMessage(" ");
        long usedDirectMem = 0;
        // Usage is summed across every buffer pool the JVM reports before converting to mebibytes,
        // so small pools are not each rounded down to zero.
        List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        for (BufferPoolMXBean pool : pools) {
            usedDirectMem += pool.getMemoryUsed();
        }
        usedDirectMem = usedDirectMem / 1024 / 1024;
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.USED_DIRECT_MEMORY.replace("memory", "" + usedDirectMem));
        // The total adds used heap and buffer-pool memory only; other non-heap memory is not
        // counted.
        long totalUsed = (usedHeapMem + usedDirectMem);
        sender.sendMessage(" ");
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TOTAL_USED_MEMORY.replace("memory", "" + totalUsed));
        sender.sendMessage(SEP);
    }
}
