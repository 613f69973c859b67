package alvedex.it.yougotour.model;

/**
 * Device notification settings.
 */
public class DeviceInfo {
}
