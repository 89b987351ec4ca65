package jp.quavalor.popinfo.sdk.data;

/**
 * お知らせ1件です。各フィールドはメッセージテーブルの同名のカラムを保持します。
 */
public class PopinfoMessage {
    /** _id */
    public long id;
    public String type;
    /** test カラムが "true" の場合に true */
    public boolean test;
    public String shop;
    public String icon;
    public String title;
    /** content_type */
    public String contentType;
    public String content;
    public String url;
    /** sent */
    public long sentTime;
    public String category;
    /** read カラムが 1 の場合に true */
    public boolean read;
    public long created;
}
