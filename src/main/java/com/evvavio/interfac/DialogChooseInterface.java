/*
 * Defines a one-method callback that hands a chosen URL string to its implementer.
 */
package com.evvavio.interfac;

public interface DialogChooseInterface {
    public void chooseUrl(String url);
}
