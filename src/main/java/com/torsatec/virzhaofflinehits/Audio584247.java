package com.torsatec.virzhaofflinehits;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a track's info: its tags, or a live stream's status, in the track info dialog.
 */
public class Audio584247 extends AppCompatActivity {
    /**
     * Ids for showDialog and the managed dialog callbacks.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOAD = 3;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The stream uri whose status page could not be read.
    String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * A null status shows only the item's title and description.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        dismissProgress();
        clearTrackInfoState();
        trackInfoTitle = item.title;
        if (metadata != null) {
            String newLine = System.getProperty("line.separator");
            // With a current song the title becomes the item title, a blank line, then the song.
            if (metadata.getServerTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getServerTitle();
            }
            // Any nonzero status counts as online.
            trackInfoShoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoDescription = item.description;
        applyTrackInfo();
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Blanks the fields, so nothing of the track shown before is left.
     */
    void clearTrackInfoState() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Puts the fields into the info dialog once it exists; a dialog shown again starts at the top.
     */
    void applyTrackInfo() {
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * A section shows with its heading and divider only when it has text.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * The info is in, so the loading dialog goes.
     */
    void dismissProgress() {
        removeDialog(DIALOG_TRACK_INFO_LOAD);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                applyTrackInfo();
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_TRACK_INFO_LOAD: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                return pd;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
}
