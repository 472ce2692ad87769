package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoTaskLegacy implements DialogInterface.OnCancelListener {
    final Audio63678 audio;

    CancelTrackInfoTaskLegacy(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.pendingPlaylistRequest != null) {
            this.audio.pendingPlaylistRequest.cancel(true);
            this.audio.updateTrackInfoState();
            this.audio.resetTrackInfo();
            this.audio.removeDialog(3);
        }
    }
}
