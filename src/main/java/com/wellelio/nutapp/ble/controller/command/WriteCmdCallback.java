/*
 * Outcome of a WriteCommand; status 0 is success.
 */
package com.wellelio.nutapp.ble.controller.command;

public interface WriteCmdCallback {

    void onWriteResult(WriteCommand command, int status);
}
