/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package jp.quavalor.popinfo.sdk.exception;

/**
 * 引数が不正な場合に投げられる例外です。
 */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
