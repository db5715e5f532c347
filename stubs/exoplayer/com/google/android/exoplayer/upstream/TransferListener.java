// Stand-in for ExoPlayer v1's TransferListener: hears about the transfers of a data source.
package com.google.android.exoplayer.upstream;

public interface TransferListener {

    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
