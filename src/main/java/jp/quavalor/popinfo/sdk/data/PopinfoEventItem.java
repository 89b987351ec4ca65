package jp.quavalor.popinfo.sdk.data;

/**
 * One name/value pair of a tracked event's value.
 */
public class PopinfoEventItem {

    private final String name;
    private final String value;

    public PopinfoEventItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
