/*
 * Runs a single audio playlist screen: it builds the track list from resource arrays or has
 * Audio167062_PlaylistManager load, expand and save it, shows it in a RecyclerView, and sends
 * play, pause, seek, skip, shuffle and repeat requests to a bound AudioService. Playback state
 * comes back through broadcast receivers registered in onStart and unregistered in onStop, which
 * update the title, seek bar, play and pause buttons and a blinking time label. The playlist field
 * is shared with the service: several paths hand it over with setPlaylist, or adopt the service's
 * own instance when isSamePlaylist matches. Shuffle and repeat modes are stored in a named
 * SharedPreferences file, while the list scroll position and player state go to the activity's own
 * preferences. Setting a ringtone, notification or alarm sound passes through a write-settings
 * check, a storage permission request and SetRingtoneService, with the chosen row carried in
 * pendingRequestCode and pendingRingtoneType across the callbacks.
 */
package com.meldetec.teloletpoharyanto;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles its own button clicks and also serves as the adapter's item-click and
 * context-menu listener; refreshAdapter passes this for both when it creates the PlaylistAdapter.
 */
public class Audio167062 extends AndromoActivity implements View.OnClickListener,  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean initialized = true;
    
    /**
     * A value of -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and the
     * share paths pass it to AppUtils.getAppName for the fallback text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Starting tint used by the play, pause, previous and next buttons and the time labels until
     * applyThemeColors replaces it, which onCreate does as its last step and onToolbarSwatchReady
     * does again later.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; the active modes use
     * accentColor, so the two values tell the user which mode is on.
     */
    private int iconColor = -536870913;
     
    /**
     * These view references are found lazily by the setters below and cleared in onStop, so the
     * next call looks them up again in whatever layout is current at that moment.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
     
    private SeekBar seekBar;
    
    /**
     * Content view of the track info dialog, inflated by onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description; showTrackInfo sets it to 0 for each new item,
     * and a saved value is restored after the dialog has been laid out.
     */
    int trackInfoScrollY;
    
    /**
     * Text shown in the track info dialog, written by showTrackInfo and kept in the saved-state
     * bundle so the dialog can be filled again after recreation; each null or empty field hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment showTrackInfo opens the dialog until the user presses OK or cancels it;
     * onSaveInstanceState records the scroll offset only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Copy of the last text passed to setTrackTitle, kept even when the view is missing; the
     * Stopped handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Flipped on each blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
	
    /**
     * The activity's playlist; after onServiceConnected or a handover it can be the very same
     * object the service holds, so changes to it also reach the service.
     */
    private Playlist playlist;
 
    private AudioCacheStore pendingConnection;

    /**
     * The cache file name goes to AudioCacheService.switchCache on every connection; the playlist
     * file name goes to the manager with each load, expand and save request.
     */
    private static final String CACHE_FILENAME = "Audio167062_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio167062_playlist.json";

    /**
     * Set before bindService and cleared only when onStop unbinds, so onStart does not request a
     * second binding while the first connection is still pending.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheServiceBound = false;
    private AudioCacheService cacheService;
    
    /**
     * Created while the activity object is constructed, so posted runnables execute on that
     * thread, where showTrackInfo needs its dialog work to happen.
     */
    private final Handler handler = new Handler();

    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * Between a permission request and its callback these hold the request code (1 ringtone, 2
     * notification, 3 alarm) and the playlist position that setRingtone later receives as itemID;
     * -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;


    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
 
    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded list is adopted, a list
     * that could not be loaded triggers an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old local list: it is true only when the service has no list or is
                // already playing this screen's one.
                final boolean syncService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the shuffle mode and repeat mode from the settings,
                // so we can set it for the new playlist if the playlist
                // manager was able to load it.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands its result over through a static getter rather than the
                // intent; a null result leaves the old list, the adapter and the service
                // untouched.
                final Playlist newPlaylist = Audio167062_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes read from preferences replace whatever the loaded file carried, so the
                    // user's latest choice of shuffle and repeat always wins over the stored list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already refers to newPlaylist at this point, so the
                    // isEqualTo(playlist) test inside syncServicePlaylist compares the service's
                    // list with the newly adopted one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the adopted list, now carrying the preference modes, back through the
                    // manager to PLAYLIST_FILENAME.
                    savePlaylist();
                    if(syncService) {
                        audioService.setPlaylist(playlist);
                        // Every handover of a list to the service in this class resets startIndex
                        // to 0 alongside setPlaylist.
                        audioService.startIndex = 0;
                    }
                    // Rebinding re-runs isPlayingPlaylist against the new list, enabling or
                    // disabling the seek bar and refreshing the current and total time labels.
                    bindSeekBar();
					// A loaded list during a pause starts the blinking time display, matching what
					// the Paused broadcast does.
					if(audioService != null && isPlayingPlaylist()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							if(blinkHandler != null) {
								blinkHandler.start();
							}
						}						
					}					
                }
            } else if("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the tracks are rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded case, but without saving or rebinding the seek
                // bar here; expandPlaylist already asked the manager to save after expanding.
                final boolean syncService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the shuffle mode and repeat mode from the settings,
                // so we can set it for the new playlist if the playlist
                // manager was able to load it.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist newPlaylist = Audio167062_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if(syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not the manager returned a list, so the spinner always stops
                // once an expansion ends.
                stopRefreshAnimation();
            } else if("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra carries an enum constant name; valueOf throws IllegalArgumentException
                // for a name that PlaylistStatus lacks, and of all statuses only ERROR_EXPANDING
                // leads to any action here.
                String statusString = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Turns AudioService broadcasts into updates of the title, seek bar, time labels, play and
     * pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped whenever the service is absent or plays a different playlist,
            // so another screen's playback never changes these controls.
            if(isPlayingPlaylist() == false) {
            	return; // don't care about messages if we're not gonna do anything with them
            }
            if("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.STATE");
                intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
                // A missing state extra yields null, and valueOf then throws NullPointerException;
                // an unknown name throws IllegalArgumentException.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, ends any blinking with the label visible,
                    // and resets the seek bar and current time to the start before the track
                    // begins.
                    case Preparing:
                    {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
    					if(blinkHandler != null && currentTimeView != null) {
    						blinkHandler.stop();
    						currentTimeView.setVisibility(View.VISIBLE);
    					}
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped:
                        // onStop clears the seekBar field, so a Stopped broadcast arriving before
                        // the next bind looks the view up again.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
    					if(blinkHandler != null && currentTimeView != null) {
    						blinkHandler.stop();
    						currentTimeView.setVisibility(View.VISIBLE);
    					}
                        // The title is blanked on stop unless it already shows the no_track
                        // message; for example, a track title becomes empty, while the no_track
                        // text stays visible.
                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                    {
                        // bindSeekBar sets the maximum and current position and schedules
                        // progressUpdater, which then keeps moving the bar once a second during
                        // playback.
                        bindSeekBar();
                        updatePlayPauseButtons(true);
    					if(blinkHandler != null && currentTimeView != null) {
    						blinkHandler.stop();
    						currentTimeView.setVisibility(View.VISIBLE);
    					}
                    }
                    break;
                    // Pausing leaves the current-time label blinking; Preparing, Playing and
                    // Stopped each stop the blink and make the label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
    					if(blinkHandler != null) {
    						blinkHandler.start();
    					}
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so they can reflect the new state;
                // recyclerView is assigned in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A position broadcast without the SEEK_POSITION extra moves the bar to 0, and
                    // the current-time label follows the same value.
                    final int position = intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string instead of an empty title.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While the service is stopped, any real text is blanked unless the title
                    // shows no_track, which keeps the title consistent with the Stopped case
                    // above.
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.meldetec.teloletpoharyanto.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; an ERROR broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    private int lastRotation = -1;
   
    /**
     * Connection to AudioService; it sets audioService and then reconciles the local playlist with
     * the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; audioService must be set before
            // bindSeekBar runs, because bindSeekBar reads it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            // Connecting while the service is paused starts the blinking time label straight away.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
    			if(blinkHandler != null) {
    				blinkHandler.start();
    			}
            }
            if(playlist != null && audioService != null) {
                final Playlist playlistFromService = audioService.getPlaylist();
                // A service with no list, or an empty one, receives the local list without
                // auto-play, so connecting never starts playback by itself.
                if(playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSamePlaylist(playlistFromService)) {
                    playlist = playlistFromService;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A refresh that was waiting for the service plays the first track now and is then
                // cleared.
                if(pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are refreshed because the mode loaders can fall back to values from the
            // service, which is available only from here on.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection points the cache service at this screen's cache file before any
            // other cache call from this activity is made.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Each tick alternates the label's visibility: when blinkVisible is true it shows the label,
     * otherwise it hides it, then flips the flag.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = (blinkVisible == false);
			}
		}
    });
    
    /**
     * Builds the sharing text: the title, then the non-empty artist, album and year in parentheses
     * joined by ", ", then the uri when showUri allows. For example title "Song", artist empty,
     * album "B", year "C" gives "Song (B, C)". Without a title the uri alone is used, and the
     * result is always wrapped in the listening_to string, even when the label is empty.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String label = "";
        if(audioItem != null) {
            final String title = audioItem.title;
            if(title != null && title.length() > 0) {
                label = title;
                String detail1 = audioItem.artist;
                String detail2 = audioItem.album;
                String detail3 = audioItem.year;
                boolean haveDetail1 = (detail1 != null && detail1.length() > 0 ? true : false);
                boolean haveDetail2 = (detail2 != null && detail2.length() > 0 ? true : false);
                boolean haveDetail3 = (detail3 != null && detail3.length() > 0 ? true : false);
                if(haveDetail1 || haveDetail2 || haveDetail3) {
                    label = label + " (";
                    if(haveDetail1) {
                        label = label + detail1;
                        if(haveDetail2) {
                            label = label + ", " + detail2;
                        }
                        if(haveDetail3) {
                            label = label + ", " + detail3;
                        }
                    } else if(haveDetail2) {
                        label = label + detail2;
                        if(haveDetail3) {
                            label = label + ", " + detail3;
                        }
                    } else if(haveDetail3) {
                        label = label + detail3;
                    }                    
                    label = label + ")";
                }
                // The uri follows the label after a single space; the length check avoids a
                // leading space.
                if(audioItem.showUri()) {
                    if(label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.uri;
                }
            } else {
                final String url = audioItem.uri;
                if(url != null && url.length() > 0) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            }
        }
        return getString(R.string.listening_to, label);
    }
    
    private Toast toast = null;
    
    private boolean retainingInstance;
    
    /**
     * One Toast is created and reused, so a rapid series of messages updates the text on screen
     * instead of queuing several toasts; null or empty text shows nothing.
     */
    private void showToast(final String s) {
        if(s != null && s.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

	/**
	 * The same listener receives both OK and Cancel and tells them apart by the which argument;
	 * the cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

    /**
     * The pending values are stored first so both the rationale dialog and
     * onRequestPermissionsResult can read them; when storage permission is already held, the
     * ringtone is set at once and both values reset to -1.
     */
    private void ensureWritePermission(final int requestCode, final int pendingRingtoneType) {
        pendingRequestCode = requestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is made only after the user
            // confirms; declining or cancelling clears the pending values, so nothing runs later.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio167062.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            Audio167062.this.pendingRingtoneType = -1;
                            break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        Audio167062.this.pendingRingtoneType = -1;
                    }
                };
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Without a rationale the request goes straight to the system, and setRingtone
                // then waits for onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to ringtone types: 1 ringtone, 2 notification, 3 alarm; here
            // pendingRingtoneType holds the list position, which setRingtone receives as itemID.
            switch(requestCode) {
            case 1:
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * An empty grantResults array, as when a request is interrupted, sets nothing; the pending
     * values are cleared for every code, including those handed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Kept apart from the storage request codes 1 to 3 so onActivityResult can recognise the
     * return from the system settings screen.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    
    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Remembers the request, then asks the user to open the system screen for granting
     * write-settings access to this package; the chain continues in onActivityResult once the user
     * returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pendingRingtoneType) {
        pendingRequestCode = requestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.meldetec.teloletpoharyanto"));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                    break;
                default:
                    pendingRequestCode = -1;
                    Audio167062.this.pendingRingtoneType = -1;
                    break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                Audio167062.this.pendingRingtoneType = -1;
            }
        };
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The result code is not used; canWriteSettings is checked again instead, and on success the
     * chain moves on to the storage permission step with the remembered request. Position 0 is
     * accepted, since only -1 means nothing is pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureWritePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A missing key gives SEQUENTIAL. A stored name that matches no constant makes valueOf throw
     * instead of returning null, so the playlist and service fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
            getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity",
            Context.MODE_PRIVATE);
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent color; SEQUENTIAL and
     * any other mode reset the plain shuffle icon in the idle icon color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the indicator, stores
     * the mode name and shows the message; menu actions pass null, so they raise no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
            final String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceListFromService = null;
        if(audioService != null) {
            serviceListFromService = audioService.getPlaylist();
        }
        if(serviceListFromService != null) {
            serviceListFromService.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service's list already has the same order as the freshly shuffled local
                // list, it is not shuffled a second time, so the two orders do not drift apart.
                boolean sameList = false;
                if(playlist != null) {
                    sameList = serviceListFromService.hasSameOrder(playlist);
                }
                if(sameList == false) {
                    serviceListFromService.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs =
            getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next loadShuffleMode call, such as the next
                // tap on the indicator, reads the new mode.
                prefsEditor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Same lookup as loadShuffleMode with OFF as the default; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
            getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity",
                MODE_PRIVATE);
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color; OFF and any other value show the plain icon in the idle icon color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is told through its setter while the local list field is written directly; both
     * then hold the same mode before it is saved for later loads.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
            final String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs =
            getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device that reports
     * PHONE_TYPE_NONE is treated as unable to use ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyMan =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyMan == null || telephonyMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Produces the name used in error toasts; any value besides the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String typeName;
        switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

    /**
     * itemID is a playlist position. Checks run in order: external storage mounted, a playlist
     * present, a valid index with an item, not a live stream, and telephony for the ringtone type;
     * each failure shows its own toast.
     */
    private void setRingtone(final int itemID, final int ringtoneType) {
		String sdStatus = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(sdStatus) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {

            AudioItem ringtone = null;
            if(playlist != null) {
                if(playlist.isValidIndex(itemID)) {
                    ringtone = playlist.getItem(itemID);
                }
                if(ringtone != null) {
                    if(ringtone.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the type; its
                        // outcome comes back as the RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", ringtone);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
		}
	}
    
    /**
     * Clears the running task and the pending item on the calling thread, then does all dialog
     * work in a runnable posted through handler.
     */
    void showTrackInfo(final AudioItem audioItem,
            final PlaylistResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Without a usable result the title is shown alone and the station section is
                    // left empty, so onPrepareDialog hides it.
                    if(result == null || result == PlaylistResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A result description is appended after a blank line; for example title
                        // "T" with description "D" gives "T", an empty line, then "D".
                        if(result.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title +
                                newline + newline +
                                result.getDescription();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero online field selects the online text; the station section then
                        // lists status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each on its own line.
                        final String statusText = (result.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline));
                        trackInfoShoutcast = (statusText + newline +
                            getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, result.bitrate));
                    }
                    // Artist, album and year are always emptied here, so values saved from an
                    // earlier item cannot appear; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the cached dialog instance, and onPrepareDialog refills
                    // every field from the trackInfo strings each time it is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
	/**
	 * Both time setters look their view up on first use and do nothing at all when the current
	 * layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

    /**
     * Exactly one of the two buttons is visible: pause only while playing and only when the
     * service's list is this screen's one, otherwise play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = (isPlaying && isPlayingPlaylist());
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved-state bundle still carries
     * the latest title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the position as current in the local list, but starts playback only when the adapter
     * has an item at that position and the service is connected; the list is handed over without
     * auto-play and the track index goes in the play intent.
     */
    private void playTrackAt(final int pos) {
        if(playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        final PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem =
        	(adapter != null ? adapter.getItem(pos) : null);
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent =
                new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Clearing the title view makes bindSeekBar fetch the now-playing text from the
            // service again when it next runs.
            trackTitleView = null;
            if(serviceBound == false) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Publishes a playlist built without fromResources, carrying only key, modes and class name,
     * as the manager's current list, then sends the resource array ids for files, titles,
     * descriptions and types; SAVE_AFTER_EXPANDING asks for a save afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
            "com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio167062_PlaylistManager.class);
        final Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.key = "Audio167062/playlist_640020_417767_167062";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        
        Audio167062_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio167062_track_files);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio167062_track_titles);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio167062_track_descriptions);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio167062_track_types);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
               "com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * onCreate passes 0 when track info is shown or pending and a one-day limit otherwise;
     * onRestart also uses the day. The answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent(
            "com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.action.LOAD",
            null, this, Audio167062_PlaylistManager.class);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, for refreshAdapter
     * to scroll back to; player state and current track are written only when a playlist exists.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False until the service is connected and a local list exists; receivers, buttons, seek bar
     * and prev and next all use it as their gate.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if(audioService != null && playlist != null) {
            isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingPlaylist;
    }

    /*
     * Hands the newly loaded playlist to the audio service, carrying over
     * the current track and player state if the service is playing the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // When the service holds no list, the new one is handed over directly without copying
            // index or state.
            if(servicePlaylist != null) {
                Playlist.beginSync();
                // Lists already equal skip index recovery and only copy the player state.
                if(servicePlaylist.isEqualTo(playlist) == false) {
                    // A service list from another playlist is left alone: the method returns
                    // before setPlaylist, so the service keeps playing it.
                    if(servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // Recovers the current track: if the service's index is -1 or its item is not
                    // the service's current item, the current item is searched in the new list by
                    // indexOf and then by uri. For example, a service at index 3 whose track now
                    // sits at 5 moves the new list's index to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the rows and buttons show playing or paused at once for
                // the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False for a missing cache service or a null or empty key; otherwise checks the cache
     * service's path for the key on disk.
     */
    private boolean isCacheFilePresent(final String cacheKey) {
        return cacheService != null && cacheKey != null && cacheKey.length() > 0 &&
                new File(cacheService.getFilePath(cacheKey)).exists();
    }

    /**
     * Reconciles cache entries with playback off the main thread and reports whether anything
     * changed; onPostExecute redraws the rows only then. The activity field must be set before the
     * task runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio167062 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if(activity.playlist != null && activity.cacheService != null) {
                final boolean keepCache = CachePrefs.keepCache();
                final boolean useAutoDownload = CachePrefs.autoDownload();
                if(activity.audioService != null) {
                    boolean sameList =
                    	activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used so matches
                    // can still be called; no playlist item is then treated as current.
                    final AudioItem currentItem = (sameList ?
                            activity.audioService.getCurrentItem() :
                                AudioItem.empty());
                    final int nPlaylistItems = activity.playlist.size();
                    for(int j = 0; j < nPlaylistItems && isCancelled() == false; ++j) {
                        final AudioItem playlistItem = activity.playlist.getItem(j);
                        if(playlistItem != null) {
                            final String cacheKey = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.matches(currentItem);
                            if(activity.cacheService.containsItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                // An entry marked available is flipped to unavailable unless
                                // keep-cache is on and its file exists. With keep-cache off,
                                // every available entry is marked unavailable.
                                if(cacheItem.available &&
                                        !(keepCache && activity.isCacheFilePresent(cacheKey))) {
                                    activity.cacheService.setAvailable(cacheKey, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued entries whose items are cacheable
                                // and not live start downloading, without auto-play.
                                if(useAutoDownload && status ==
                                    CacheItem.Status.QUEUED) {
                                    if(playlistItem.isCacheable() && !playlistItem.source.isLive()) {
                                        activity.cacheService.download(playlistItem.uri,
                                    			false, false);
                                    }
                                } else if(status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    if(sameList == false || isCurrentItem == false) {
	                                    activity.cacheService.setStatus(cacheKey,
	                                        CacheItem.Status.STOPPED);
	                                    changed = true;
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: streaming playback
                            // gives STREAMING, other playback PLAYING, paused PAUSED, and a
                            // stopped service leaves the status as it is.
                            if(sameList && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey,
                                            CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(cacheKey,
                                            CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey,
                                        CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected only the availability pass runs; statuses are left
                    // as they are.
                    final int nPlaylistItems = activity.playlist.size();
                    for(int j = 0; j < nPlaylistItems && isCancelled() == false; ++j) {
                        final AudioItem playlistItem = activity.playlist.getItem(j);
                        if(playlistItem != null) {
                            final String cacheKey = playlistItem.uri;
                            if(activity.cacheService.containsItem(cacheKey) &&
                                    activity.cacheService.getItem(cacheKey).available &&
                                    !(keepCache && activity.isCacheFilePresent(cacheKey))) {
                                activity.cacheService.setAvailable(cacheKey, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected void onPostExecute(Object result) {
            // Redrawing is skipped when the task was cancelled or nothing was marked changed.
            Boolean changed = (Boolean)result;
            if(isCancelled() == false) {                
                if(changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
   
    private CacheSyncTask cacheSyncTask;
    
    /**
     * True when the spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and the value is saved in the instance state.
     */
    private boolean progressActive;
    /**
     * When true, the first track is played once the service and list are ready; onCreate resets
     * it, and it is cleared after the first use.
     */
    private boolean pendingRefresh;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;
    /**
     * Set from Playlist.isExpandable and saved; it decides whether onCreate, onRestart and onStop
     * go through the playlist manager.
     */
    private boolean playlistExpandable;

    private MenuItem refreshMenuItem;

    /**
     * With no menu item yet, only the flag is set and the action view is attached later, when the
     * menu is created.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Looks the seek bar up on every call and enables it only while the service plays this list. A
     * position of -1 shows 0:00, a duration of -1 shows a total of 0:00, and the title is
     * refreshed only when the title view was cleared.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        final String s = TimeFormatter.format(position);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(0);
                        final String s = "0:00";
                        setCurrentTimeText(s);
                    }
	                int duration = audioService.getDuration();
	                if(duration != -1) {
	                    String s = TimeFormatter.format(duration);
	                    setTotalTimeText(s);
	                } else {
	                    setTotalTimeText("0:00");
	                }
		            if(audioService.isPlaying()) {
	                    // One progress tick is scheduled a second ahead; progressUpdater keeps
	                    // rescheduling itself while playback continues.
	                    seekBar.postDelayed(progressUpdater, 1000);
	                }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only user drags seek, so bars moved by
                // broadcasts or the timer never send a seek back to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar and time label to the service position, posting itself again every 1000 ms
     * while playing; it stops when playback stops, and bindSeekBar restarts it. A position of -1
     * passes to setProgress, which keeps the bar within its range.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        final String s = TimeFormatter.format(position);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(position);
                        final String s = "0:00";
                        setCurrentTimeText(s);
                    }
	                if(audioService.isPlaying()) {
	                    seekBar.postDelayed(progressUpdater, 1000);
	                }
                }
            }
        }
    };

    /**
     * Creates the adapter on first use with this activity as both listeners and the row layout,
     * later only swaps the list, then scrolls to the row saved as "listIndex".
     */
    private void refreshAdapter() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio167062));
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if(pendingRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh restarts from the first track only when the service is stopped,
                // or is paused on another list.
                if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                // The flag is cleared whether or not a track was started, so a pending refresh is
                // tried only once.
                pendingRefresh = false;
            }
        }
    }

    /**
     * The static current playlist is set before the service starts, so the manager saves this list
     * when it handles the SAVE action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
            "com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.action.SAVE",
            null, this, Audio167062_PlaylistManager.class);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Audio167062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Handle item clicks in the recycler view:
     * play the clicked track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * All four flags start true; they gate both the creation of the menu entries and the handling
     * of their selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each entry uses the row position as its item id and the action as its group, which
     * onContextItemSelected decodes. An invalid position adds no entries, and the ringtone entry
     * needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Values 1 to 3 match the request codes that ensureWritePermission maps to ringtone types.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Entries without a row position go straight to the superclass.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
        // Each sound choice checks write-settings access first, then storage permission, and
        // passes its request code with the row position.
        case CONTEXT_MENU_RINGTONE:
            if(ringtoneMenuEnabled) {
                if(canWriteSettings()) {
                    ensureWritePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case CONTEXT_MENU_NOTIFICATION:
            if(notificationMenuEnabled) {
                if(canWriteSettings()) {
                    ensureWritePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case CONTEXT_MENU_ALARM:
            if(alarmMenuEnabled) {
                if(canWriteSettings()) {
                    ensureWritePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        case CONTEXT_MENU_SHARE:
            if(shareMenuEnabled) {
                Intent intent = null;
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        // The shared text is the same label buildTrackLabel makes for the row,
                        // wrapped in listening_to.
                        String shareLink = buildTrackLabel(audioItem);
                        if(shareLink.length() == 0) {
                            shareLink = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareLink);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // The item is remembered and the progress dialog shown; onPrepareDialog then starts the
        // metadata lookup for that item.
        case CONTEXT_MENU_TRACK_INFO:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    audioItem.source.isLive();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case 11:
        case 12:
            if(playlist != null) {
                // Group 11 downloads and plays, group 12 only downloads
                final boolean autoPlay = (item.getGroupId() == 11);
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    if(cacheService != null) {
                        cacheService.download(audioItem.uri, false, autoPlay);
                        // This break leaves the switch, so the intent below is sent only when the
                        // cache service is not bound.
                        break;
                    }
                    // Without a bound cache service the download is requested through an intent
                    // carrying the uri and the auto-play flag.
                    Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", autoPlay);
                    startService(intent);
                }
            }
            break;
        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13:
            if(playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
            playTrackAt(itemId);
            break;
        case 15:
            playTrackAt(itemId);
            break;
        // Pause and stop act only when the row is the current item of the list the service is
        // playing.
        case 16:
            if(audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
            break;
        case 17:
            if(audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            break;
        // On the current row of the playing list, the service seeks to 0 and the cached progress
        // is reset; other rows only reset cached progress, and without a cache service nothing
        // changes. Rows are redrawn after any reset.
        case 18:
            if(audioService != null && playlist != null) {
                boolean rewound;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(itemId), 0);
                    }
                    rewound = true;
                } else if(cacheService != null) {
                    cacheService.setProgress(playlist.uriAt(itemId), 0);
                    rewound = true;
                } else {
                    rewound = false;
                }
                if(rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file directly when bound, otherwise through a DELETE intent carrying
        // the uri.
        case 19:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    if(cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        break;
                    }
                    Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Play hands the local list to the service on each press and starts at its current
            // index, or at 0 without a list.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // Prev and next go to the service only while it plays this list; otherwise only
                // the local cursor moves and rows are redrawn, without starting playback.
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The stored mode, not the indicator's look, decides the toggle between SHUFFLE
                // and SEQUENTIAL.
                if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step along the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, then back to OFF.
                switch(loadRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ids for the showDialog and onCreateDialog pair: 3 is the progress dialog during a lookup, 2
     * the result dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The item whose info is being fetched; it is saved as a parcelable, so a lookup can start
     * again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup in progress; cancelling the progress dialog or onDestroy cancels it, and
     * showTrackInfo clears it.
     */
    InfoTask trackInfoTask;
    /**
     * Compared with item uris in isNewHtml to skip the live metadata fetch; stored in the bundle
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    private boolean shareActionEnabled = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio167062_activity_title);

        // The controls layout is inflated into the stub, keeping its own ids, and the stub is
        // hidden if inflation yields nothing.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(-1);
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Hook up buttons
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Hook up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is kept in a field because savePlaybackState and refreshAdapter read
        // and set the scroll position through it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if(themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        
        // Restores dialog texts, the pending lookup, the title and the menu flags; the title view
        // is updated at once when text was saved.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
            	(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
            	savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
            	savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingRefresh = false;
        
        // When the manager is idle, the list is loaded through it or built here; when it is busy,
        // its broadcast will deliver the list, and only a fresh start recomputes expandability.
        if(Audio167062_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio167062_track_types,
                R.array.Audio167062_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Force a reload while track info is shown or pending,
                // otherwise only reload a playlist older than a day.
                long expansionTimeout = (showingTrackInfo || pendingTrackInfoItem != null) ?
                    0L : (24L * 60L * 60L * 1000L);
                // The one-day limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to the manager
                // as MAX_AGE_MILLISECS.
                loadPlaylistIfStale(expansionTimeout);
            } else {
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.key = "Audio167062/playlist_640020_417767_167062";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                    R.array.Audio167062_track_files,
                    R.array.Audio167062_track_titles,
                    R.array.Audio167062_track_descriptions,
                    R.array.Audio167062_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.className = getClass().getName();
                // A list that cannot be expanded is built synchronously from the resource arrays
                // and shown without the manager.
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio167062_track_types,
                    R.array.Audio167062_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio167062_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
	    Display display =
	            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if(display != null) {
	        lastRotation = display.getRotation();
	    }
        // Passing -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
	}   
    
    /**
     * With -1 the accent comes from the toolbar theme's text color, otherwise the given color is
     * used; the icon color starts as the accent and is replaced by ThemeUtils.colorOf when the
     * toolbar theme attribute resolves.
     */
    private void applyThemeColors(int themeColor) {
        if(themeColor == -1) {
            int toolbarThemeAttribute =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeAttribute != 0) {
                accentColor =
                    ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(
                            this, toolbarThemeAttribute));
            }
        } else {
            accentColor = themeColor;
        }
        iconColor = accentColor;
        int toolbarThemeAttribute =
                    ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeAttribute != 0) {
            iconColor =
                    ThemeUtils.colorOf(ThemeUtils.getThemeStyle(
                            this, toolbarThemeAttribute),  accentColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(accentColor);

        }
        TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
        if(currentTimeLabel != null) {
            currentTimeLabel.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
        if(totalTimeLabel != null) {
            totalTimeLabel.setTextColor(accentColor);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                            R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the cached dialog; with no task
                // running, the cancel only dismisses the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }                    
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                 // Closing the dialog either way clears the flag, so later saves
                                 // stop recording its scroll.
                                 showingTrackInfo = false;
                             }
                         }).
                         setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 showingTrackInfo = false;
                             }}).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Non-live assets are read with AssetMetadataTask from a file descriptor,
                    // other non-live items with StreamInfoTask on the uri, and live items with
                    // MetadataTask unless the uri equals lastBadHtml.
                    AudioItem item = pendingTrackInfoItem;
                    if(item != null) {
                        if(item.source.isLive() == false) {
                            pendingTrackInfoItem = item;
                            Audio167062_TrackInfoLoadCallback listener =
                                new Audio167062_TrackInfoLoadCallback(this, item);
                            if(item.isAsset()) {
                                AssetMetadataTask task =
                                    new AssetMetadataTask(listener);
                                trackInfoTask = task;
                                try {
                                    String assetName = item.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // A non-empty playlist folder prefixes the asset name; for
                                    // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                    if(folder != null && "".equals(folder) == false) {
                                        assetName = folder + "/" + assetName;
                                    }
                                    // openFd throws IOException when the asset cannot be opened;
                                    // the fallback runnable is then posted and the lookup state
                                    // cleared.
                                    task.execute(getAssets().openFd(assetName));
                                } catch(IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if(handler != null) {
                                        handler.post(new Audio167062_TrackInfoFallbackRunnable(this, item));
                                    }
                                }
                            } else {
                                StreamInfoTask task = new StreamInfoTask(listener);
                                trackInfoTask = task;
                                task.execute(item.uri);
                            }
                        } else {                            
                            // Only fetch the stream metadata if it differs
                            // from the last page that could not be used.
                            if(isNewHtml(item.uri)) {
                                pendingTrackInfoItem = item;
                                Audio167062_TrackLookupCallback listener =
                                new Audio167062_TrackLookupCallback(this, item);
                                MetadataTask task = new MetadataTask(listener);
                                trackInfoTask = task;
                                task.execute(item.uri);
                            } else {
                                // A live uri equal to lastBadHtml skips the fetch and shows the
                                // dialog from the item alone.
                                showTrackInfo(item, PlaylistResult.empty());
                            }
                        }
                    } else {
                        // No pending item means nothing can be looked up, so the error runnable is
                        // posted.
                        if(handler != null) {
                            handler.post(new Audio167062_TrackInfoErrorRunnable(this));
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleText =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(trackInfoTitleText != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTitleText.setText(trackInfoTitle);
                        } else {
                            trackInfoTitleText.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }
                    // The same heading and line variables are reused per section; a section is
                    // shown only when its text is non-empty and hidden completely otherwise.
                    View heading, line;
                    
                    heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    line =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoArtistText != null) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.findViewById(R.id.album_heading);
                    line =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.findViewById(R.id.year_heading);
                    line =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoYearText != null) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }

                    heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.findViewById(R.id.description_heading);
                    line =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once the
                            // view has been laid out
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posting delays the scroll until the dialog content has been laid
                                // out, so the saved offset is not clamped to an unmeasured height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a finished lookup from reaching a destroyed activity; audioService
        // is cleared as well.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed when sharing is off.
        if(shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is replayed here, once refreshMenuItem is
        // available.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        final boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result; 
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = subMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        case R.id.stop:
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshAdapter can restore it when
            // the new list arrives.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
                show();
            handled = true;
            break;
        // The shuffle cases leave handled false, so the item is also passed to the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat changes from the menu need a playlist; without one the item is passed on
        // unhandled.
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.share:
            {
                // Prefers the service's now-playing text, skipping the no_track string, plus the
                // uri when showUri allows; otherwise the local current item's label; otherwise the
                // app name. For example now-playing "Song" with uri shown gives listening_to of
                // "Song", a space, then the uri.
                String shareLink = "";
                if(audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if(text != null && text.length() > 0 &&
                            text.equals(getString(R.string.no_track)) == false) {
                        shareLink = getString(R.string.listening_to, text);
                    }
                    final AudioItem audioItem =
                        audioService.getCurrentItem();
                    if(audioItem != null && audioItem.showUri()) {
                        if(shareLink.length() > 0) {
                            shareLink = shareLink + " ";
                        }
                        shareLink = shareLink + audioItem.uri;
                    }
                } else if(playlist != null) {
                    if(playlist.getCurrentIndex() == -1) {
                        // Don't actually have a now playing text.
                    } else {
                        shareLink =
                            buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if(shareLink.length() == 0) {
                    shareLink = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareLink);
                startActivity(intent);
            }
            handled = true;
            break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration change retains state; onPause resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open; otherwise no key is written
        // and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here: an EXPANDED status re-expands, a SAVED status
        // reloads if the file is more than a day old.
        if(playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio167062_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24L * 60L * 60L * 1000L);
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a change in preferences takes effect
        // without recreating the activity.
        streamType = PodcastPreferences.getPlayerType(this);
        
        // Binding is requested once until onStop unbinds; the PLAYER_TYPE extra is 0 as in the
        // play button path.
        if(serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent =
                new Intent("com.meldetec.teloletpoharyanto.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; its connection then calls
        // switchCache.
        if(cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so every start registers exactly one of each.
        if(audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // If the service is not yet connected the bar stays disabled until onServiceConnected
        // calls bindSeekBar again.
        bindSeekBar();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row and current track for the next
        // refreshAdapter.
        savePlaybackState();
        retainingInstance = false;
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio167062_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist unless the playlist manager is already
            // saving or expanding it.
            savePlaylist();
        }

        // Cancelling makes the task skip remaining items and its redraw, since doInBackground
        // checks isCancelled per item.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
                
        // Clearing bindRequested along with serviceBound lets the next onStart bind again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so later lookups find the views again; stopRefreshAnimation also resets
        // progressActive.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
        // A vibrant color of -1 leaves the controls background unchanged; the swatch color always
        // goes to applyThemeColors.
        if(vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout =
                 (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; for example lastBadHtml "x"
     * with uri "x" gives false.
     */
    private boolean isNewHtml(final String html) {
        final boolean isNewHtml = (html != null && html.
                equals(lastBadHtml) == false);
        return isNewHtml;
    }

    /**
     * Shows an error toast naming the item's title and removes the progress dialog; the dialog
     * stays if no toast could be made.
     */
    class TrackInfoErrorRunnable implements Runnable {
        Audio167062 activity;
        AudioItem audioItem;
        public TrackInfoErrorRunnable(Audio167062 activity,
                AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }
        @Override
        public void run() {
            String errorMessage =
                getString(R.string.unable_to_get_track_info,
                    audioItem.title);
            Toast toaster =
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT);
            if(toaster != null) {
                toaster.show();
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * Shows the could-not-get-selected-item toast for the given activity.
     */
    class NoPendingItemRunnable implements Runnable {
        Audio167062 activity;
        public NoPendingItemRunnable(Audio167062 activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            Toast.makeText(activity,
                getString(R.string.error_could_not_get_selected_item),
                Toast.LENGTH_SHORT).show();
        }
    }
}
