/*
 * Turns a count of seconds into a localized Component. It splits the count into years, months,
 * weeks, days, hours, minutes and seconds by repeated division and subtraction. Each nonzero unit
 * is then appended as its number, a space and its label from MessagesSettings. Single spaces
 * separate units, and nothing follows the last one. Zero or negative input short-circuits to "0 "
 * plus the seconds label.
 */
package net.caltano.nullcordx.api.utils;

import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.libs.kyori.adventure.text.Component;
import net.caltano.nullcordx.libs.kyori.adventure.text.TextComponent;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ConstantConditions")
public final class TimeUtil {

    /**
     * Formats a time duration in seconds into a human-readable text component using localized messages.
     *
     * @param timeSecond the time duration in seconds
     * @param messagesSettings the messages settings for localization
     * @return a Component representing the formatted time
     */
    @NotNull
    public static Component formatTime(long timeSecond, @NotNull MessagesSettings messagesSettings) {
        TextComponent.Builder builder = Component.text();
        // Without this branch, negative input would make no unit positive, so nothing would be
        // appended and the component would be empty.
        if (timeSecond <= 0) {
            builder.append(Component.text("0 ")).append(messagesSettings.MESSAGES.NULLCORDX.SECONDS.getComponent());
            return builder.build();
        }

        // A year is taken as 365 days (31536000 s) and a month as 31 days (2678400 s). Each
        // subtraction leaves a remainder smaller than the unit just counted.
        int year = (int) (timeSecond / 31536000);
        // The long literal keeps year * 31536000 from overflowing int for large year counts.
        timeSecond -= year * 31536000L;
        int month = (int) (timeSecond / 2678400);
        timeSecond -= month * 2678400L;
        int week = (int) (timeSecond / 604800);
        timeSecond -= week * 604800L;
        int day = (int) (timeSecond / 86400);
        timeSecond -= day * 86400L;
        int hour = (int) (timeSecond / 3600);
        timeSecond -= hour * 3600L;
        int min = (int) (timeSecond / 60);
        timeSecond -= min * 60L;
        // For example, 90061 gives 1 day, which leaves 3661; then 1 hour, which leaves 61; then 1
        // minute and 1 second.
        int sec = (int) timeSecond;

        // A unit adds a trailing space only if some smaller unit is nonzero and will print, so the
        // text never ends in a space.
        if (year > 0) builder.append(Component.text(year))
                .append(Component.space()).append(messagesSettings.MESSAGES.NULLCORDX.YEARS.getComponent())
                .append(month > 0 || week > 0 || day > 0 || hour > 0 || min > 0 || sec > 0 ? Component.space() : Component.empty());
        if (month > 0) builder.append(Component.text(month))
                .append(Component.space()).append(messagesSettings.MESSAGES.NULLCORDX.MONTHS.getComponent())
                .append(week > 0 || day > 0 || hour > 0 || min > 0 || sec > 0 ? Component.space() : Component.empty());
        if (week > 0) builder.append(Component.text(week))
                .append(Component.space()).append(messagesSettings.MESSAGES.NULLCORDX.WEEKS.getComponent())
                .append(day > 0 || hour > 0 || min > 0 || sec > 0 ? Component.space() : Component.empty());
        if (day > 0) builder.append(Component.text(day))
                .append(Component.space()).append(messagesSettings.MESSAGES.NULLCORDX.DAYS.getComponent())
                .append(hour > 0 || min > 0 || sec > 0 ? Component.space() : Component.empty());
        if (hour > 0) builder.append(Component.text(hour))
                .append(Component.space()).append(messagesSettings.MESSAGES.NULLCORDX.HOURS.getComponent())
                .append(min > 0 || sec > 0 ? Component.space() : Component.empty());
        if (min > 0) builder.append(Component.text(min))
                .append(Component.space()).append(messagesSettings.MESSAGES.NULLCORDX.MINUTES.getComponent())
                .append(sec > 0 ? Component.space() : Component.empty());
        // Seconds is the last unit, so no separator follows it.
        if (sec > 0) builder.append(Component.text(sec))
                .append(Component.space()).append(messagesSettings.MESSAGES.NULLCORDX.SECONDS.getComponent());
        return builder.build();
    }

    private TimeUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
