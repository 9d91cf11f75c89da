/*
 * Callback pair that the console attack commands use to set and read a toggle.
 */
package net.caltano.nullcordx.commands.proxy.console;

public interface ToggleHandler {
    void setToggled(boolean toggled);

    boolean isToggled();
}
