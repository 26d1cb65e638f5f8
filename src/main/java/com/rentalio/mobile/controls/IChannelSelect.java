/*
 * Callback for a picked channel; UIChannelSelectControl calls it with the parsed channel number
 * and true.
 */
package com.rentalio.mobile.controls;

public interface IChannelSelect {
    public void onChannelSelect(Integer channelId, boolean doneSelected);
}
