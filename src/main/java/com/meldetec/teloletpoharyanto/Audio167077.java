/*
 * Runs the audio list screen: a track list with a play bar, driven by a separately running audio
 * service and a cache service that it binds to in onStart and unbinds in onStop. The playlist
 * comes from one of two places. Either it is built straight from resource arrays, or it is loaded
 * or expanded by Audio167077_PlaylistManager, which answers through broadcasts that
 * PlaylistManagerReceiver handles. Audio-service broadcasts drive the seek bar, title and
 * play/pause buttons, with updateSeekBar and progressUpdater polling the position while a track
 * plays. Shuffle and repeat modes live in shared preferences and are pushed to both the local and
 * the service playlist. Context-menu actions set tracks as ringtone, notification or alarm sounds
 * after permission prompts, and fetch track info shown in dialogs 3 and 2.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.meldetec.teloletpoharyanto.AudioService.PlaybackState;
import com.meldetec.teloletpoharyanto.CacheItem.Status;
import com.meldetec.teloletpoharyanto.Playlist.AdvanceReason;
import com.meldetec.teloletpoharyanto.Playlist.RepeatMode;
import com.meldetec.teloletpoharyanto.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio167077 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean					startPlayback					= true;

	protected RecyclerView					recyclerView;
	protected LinearLayoutManager			layoutManager;
	/**
	 * Set when cacheConnection connects and cleared in onStop or on disconnect; onStart binds the
	 * cache service only while it is false.
	 */
	private boolean							cacheServiceBound;

	private MenuItem						refreshItem;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshItem is found, and it is kept across recreation
	 * under "StartProgressWhenActionReady".
	 */
	private boolean							progressActive;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true only for playlists
	 * that the manager service expands.
	 */
	private boolean							needRefreshAction;
	/**
	 * True when the track resources describe a playlist that must be expanded by the playlist
	 * manager rather than built directly; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean							playlistExpandable;
	/**
	 * True while dialog 2 (track info) is on screen. After recreation it makes onCreate load the
	 * playlist with a zero max age instead of one day.
	 */
	boolean									showingTrackInfo;
	/**
	 * Last live-stream uri whose lookup is not to be repeated; isNewHtml compares against it, and
	 * it survives recreation under the key "LastBad7Html".
	 */
	volatile String							lastBadHtml;
	/**
	 * Track-info fields are written by showTrackInfo, rendered by onPrepareDialog for dialog 2,
	 * and saved and restored with the instance state so the dialog can be rebuilt after rotation.
	 */
	String									trackInfoTitle;
	String									trackInfoAlbum;
	String									trackInfoArtist;
	String									trackInfoYear;
	String									trackInfoShoutcast;
	String									trackInfoDescription;
	/**
	 * Lookup task currently running for dialog 3; cancelling that dialog or destroying the
	 * activity cancels it and clears the reference.
	 */
	InfoTask								trackInfoTask;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
	 * start the lookup, and parcelled into the saved state so a rotation mid-lookup restarts it.
	 */
	AudioItem pendingItem;
	View									trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
	 * when dialog 2 is prepared; showTrackInfo resets it to 0 for a new track.
	 */
	int										trackInfoScrollY;

	/**
	 * List shown in the RecyclerView. When the service already plays an equivalent playlist, this
	 * field is replaced by the service's own instance, so index and player state are shared.
	 */
	private Playlist						playlist;
	private AudioService					audioService;
	private AudioCacheService				cacheService;
	private AudioCacheStore					cacheState;
	/**
	 * Cache reconciliation task; onStop cancels it so it cannot touch the activity after the
	 * services are unbound.
	 */
	private CacheSyncTask					cacheTask;

	private TextView currentTimeView;
	private TextView							titleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private ImageButton						playButton;
	private ImageButton						pauseButton;
	/**
	 * Last text given to setTrackTitle, stored even when the title view is missing so it can be
	 * saved and restored. Several handlers compare it with the no_track string.
	 */
	private String							statusText;

	/**
	 * When true, the next service connection or refreshList call starts track 0 and then clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean							pendingRestore;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean							retainedConfig;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and it is later
	 * passed to AppUtils.getAppName for share text.
	 */
	int	themeIndex		= -1;
	/**
	 * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission grant; -1 means
	 * nothing is pending.
	 */
	private int								pendingRequestCode				= -1;
	/**
	 * Playlist position that goes with pendingRequestCode; both are reset together on every
	 * outcome of a permission flow.
	 */
	private int								pendingTrackIndex				= -1;

	/**
	 * Shared across instances and consulted by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so a new message replaces the text of the previous one instead
	 * of stacking.
	 */
	private Toast							toast							= null;
	/**
	 * Default colours until applyToolbarColors runs from onCreate or onToolbarSwatchReady; accent
	 * tints the play controls and active indicators, tint tints inactive indicators.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBound tracks a live connection, while serviceStarted is set as soon as a bind is
	 * requested. Together they stop onStart from issuing a second bindService before the first
	 * connection callback arrives.
	 */
	private boolean							serviceBound					= false;
	private boolean							serviceStarted					= false;
	private boolean							ringtoneMenuEnabled				= true;
	private boolean							notificationMenuEnabled			= true;
	private boolean							alarmMenuEnabled				= true;
	private boolean							shareMenuEnabled				= true;
	private boolean							shareActionEnabled				= true;

	/**
	 * Created when the activity object is built on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int						lastRotation							= -1;

	/**
	 * On connect, reconciles playlists. If the service has none, or an empty one, it receives this
	 * activity's playlist without autoplay. If it holds the same playlist, the activity adopts the
	 * service's instance and points the adapter at it, so both share one current index.
	 */
	private ServiceConnection				audioConnection					= new ServiceConnection() {
																				public void onServiceConnected( ComponentName className, IBinder serviceBinder ) {
																					audioService = (AudioService) ( (ServiceBinder) serviceBinder ).serviceRef.get();
																					serviceBound = true;
																					// The seek bar and buttons can only reflect the
																					// service once audioService has been assigned above.
																					updateSeekBar();
																					// A paused service at connect time means the elapsed
																					// time should blink, as it does when a Paused
																					// broadcast arrives.
																					if ( audioService.getState() == PlaybackState.Paused ) {
																						if ( blinkTimer != null ) {
																							blinkTimer.start();
																						}
																					}
																					if ( playlist != null && audioService != null ) {
																						Playlist servicePlaylist = audioService.getPlaylist();
																						if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
																							audioService.setPlaylist( playlist );
																							audioService.startIndex = 0;
																							audioService.setAutoPlay( false );
																						} else if ( playlist.isSamePlaylist( servicePlaylist ) ) {
																							playlist = servicePlaylist;
																							audioService.startIndex = 0;
																							audioService.setAutoPlay( false );
																							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
																							if ( adapter != null ) {
																								adapter.setPlaylist( servicePlaylist );
																							}
																						}
																						// A restore queued before the service connected is
																						// carried out now, starting from the first track.
																						if ( pendingRestore == true ) {
																							playTrack( 0 );
																							pendingRestore = false;
																						}
																					}
																					// The indicators come from stored preferences rather
																					// than the service, so the UI shows the user's last
																					// choice.
																					updateShuffleIndicator( loadShuffleMode() );
																					updateRepeatIndicator( loadRepeatMode() );
																				}

																				public void onServiceDisconnected( ComponentName arg0 ) {
																					serviceBound = false;
																				}
																			};

	/**
	 * On connect, switches the cache service to this screen's own cache file, so cache lookups for
	 * these tracks use that store.
	 */
	private ServiceConnection				cacheConnection					= new ServiceConnection() {
																				public void onServiceConnected( ComponentName className, IBinder serviceBinder ) {
																					cacheService = (AudioCacheService) ( (ServiceBinder) serviceBinder ).serviceRef.get();
																					cacheServiceBound = true;
																					cacheService.switchCache( "Audio167077_cache.dat" );
																				}

																				public void onServiceDisconnected( ComponentName arg0 ) {
																					cacheServiceBound = false;
																					cacheState = null;
																				}
																			};

	/**
	 * Each tick toggles the elapsed-time text to make it blink while paused. Callers stop the
	 * controller and force the view visible when playback resumes, prepares or stops.
	 */
	private BlinkController					blinkTimer						= new BlinkController( new Runnable() {
																				public void run() {
																					if ( currentTimeView != null ) {
																						if ( blinkVisible == true ) {
																							currentTimeView.setVisibility( View.VISIBLE );
																						} else {
																							currentTimeView.setVisibility( View.INVISIBLE );
																						}
																						blinkVisible = !blinkVisible;
																					}
																				}
																			} );

	/**
	 * Starts false, so the first blink tick hides the time and the second shows it again.
	 */
	private boolean							blinkVisible					= false;

	/**
	 * Receiver type with no handling of its own.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {}
	}

	/**
	 * Applies audio-service broadcasts to the play bar. Everything is ignored unless the service
	 * is playing this activity's playlist, so another screen's playback cannot change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( isPlayingCurrentPlaylist() ) {
				if ( "com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals( action ) == true ) {
					String state = intent.getStringExtra( "com.meldetec.teloletpoharyanto.extra.STATE" );
					intent.getIntExtra( "com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0 );
					// The STATE extra must be a PlaybackState name. valueOf throws
					// IllegalArgumentException for an unknown name and NullPointerException for a
					// missing extra.
					switch ( PlaybackState.valueOf( state ) ) {
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons( true );
							if ( blinkTimer != null && currentTimeView != null ) {
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons( false );
							if ( blinkTimer != null ) {
								blinkTimer.start();
							}
							break;
						}
						// A track that is still loading gets its title from the service and
						// restarts at 0:00, with the pause button shown as if it were playing.
						case Preparing: {
							if ( audioService != null ) {
								setTrackTitle( audioService.getNowPlayingText() );
							}
							updatePlayPauseButtons( true );
							if ( blinkTimer != null && currentTimeView != null ) {
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							if ( seekBar != null ) {
								seekBar.setProgress( 0 );
							}
							setCurrentTimeText( "0:00" );
							break;
						}
						// onStop clears seekBar, so a Stopped broadcast arriving afterwards finds
						// the view again before resetting it.
						case Stopped: {
							if ( seekBar == null ) {
								seekBar = (SeekBar) findViewById( R.id.seekbar );
							}
							if ( seekBar != null ) {
								seekBar.setProgress( 0 );
							}
							setCurrentTimeText( "0:00" );
							updatePlayPauseButtons( false );
							if ( blinkTimer != null && currentTimeView != null ) {
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							// A stop clears the title, except when the title is the no_track
							// message, which is left showing.
							if ( statusText != null && statusText.equals( getString( R.string.no_track ) ) == false ) {
								setTrackTitle( "" );
							}
							break;
						}
						default:
							break;
					}
					// Rows redraw after any state change so the list reflects the new playback
					// state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else if ( "com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals( action ) == true ) {
					if ( seekBar != null ) {
						// The position uses the same units as the seek bar's maximum, which
						// updateSeekBar takes from getDuration, so it is applied unchanged and
						// also formatted for the time label.
						final int seekPosition = intent.getIntExtra( "com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( seekPosition );
						setCurrentTimeText( TimeFormatter.format( seekPosition ) );
					}
				} else if ( "com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) == true ) {
					String nowPlayingText = intent.getStringExtra( "com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT" );
					// Empty text becomes the no_track message. While the service is stopped, any
					// other text is blanked unless the current title is already the no_track
					// message.
					if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
						nowPlayingText = getString( R.string.no_track );
					} else if ( audioService != null && audioService.getState() == PlaybackState.Stopped && ( statusText != null && statusText.equals( getString( R.string.no_track ) ) == false ) ) {
						nowPlayingText = "";
					}
					setTrackTitle( nowPlayingText );
				} else if ( "com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals( action ) == true ) {} else if ( "com.meldetec.teloletpoharyanto.broadcast.ERROR".equals( action ) == true ) {
					// A service error replaces the title with its message; an error without a
					// message leaves the title alone.
					final String errorMessage = intent.getStringExtra( "com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE" );
					if ( errorMessage != null ) {
						setTrackTitle( errorMessage );
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			if ( "com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET".equals( action ) == true ) {} else if ( "com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR".equals( action ) == true ) {}
		}
	}

	/**
	 * Handles replies from Audio167077_PlaylistManager. LOADED and EXPANDED swap in the manager's
	 * playlist and hand it to the service when appropriate, NOT_LOADED triggers an expansion, and
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			if ( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) == true ) {
				// Evaluated before the playlist field is replaced. It is true when the service has
				// no playlist or is playing the one being replaced, and in that case the new list
				// is handed over again below.
				boolean updateService = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) == true ) );
				final RepeatMode repeatMode = loadRepeatMode();
				final ShuffleMode shuffleMode = loadShuffleMode();
				// The manager passes its result through a static slot rather than the intent, so
				// the broadcast carries only the action.
				final Playlist loadedPlaylist = Audio167077_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					// Stored preferences override whatever modes the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					final Playlist servicePlaylist = playlist;
					if ( audioService != null && servicePlaylist != null ) {
						final Playlist serviceCurrentPlaylist = audioService.getPlaylist();
						// stays false while the service is busy with an unrelated playlist
						boolean handOver = true;
						if ( serviceCurrentPlaylist != null ) {
							Playlist.beginSync();
							// For a different copy of the same playlist, this finds where the
							// service's track sits in the new list. The old index is kept only if
							// it still points at the service's current item; otherwise the new
							// list is searched by item, then by uri. Example: the service plays X
							// at old index 3 and X is at 5 in the new list, so the current index
							// becomes 5.
							if ( serviceCurrentPlaylist.isEqualTo( playlist ) == false ) {
								if ( serviceCurrentPlaylist.isSamePlaylist( servicePlaylist ) == true ) {
									int currentIndex = serviceCurrentPlaylist.getCurrentIndex();
									boolean currentSame = true;
									if ( currentIndex == -1 ) {
										currentSame = false;
									} else {
										final AudioItem currentItem = serviceCurrentPlaylist.getItem( currentIndex );
										final AudioItem serviceCurrentItem = audioService.getCurrentItem();
										currentSame = AudioItem.areSame( currentItem, serviceCurrentItem );
									}
									if ( currentSame == false ) {
										currentIndex = -1;
										final AudioItem currentItem = audioService.getCurrentItem();
										if ( currentItem != null ) {
											currentIndex = servicePlaylist.indexOf( currentItem );
											if ( currentIndex == -1 ) {
												currentIndex = servicePlaylist.indexOfUri( currentItem.uri );
											}
										}
									}
									if ( servicePlaylist.isValidIndex( currentIndex ) == true ) {
										servicePlaylist.setCurrentIndex( currentIndex );
									}
								} else {
									handOver = false;
								}
							}
							if ( handOver == true ) {
								// The new list inherits the service's playback state so the
								// adapter draws it as playing or paused.
								servicePlaylist.playerState = audioService.getState();
							}
						}
						if ( handOver == true ) {
							audioService.setPlaylist( servicePlaylist );
							audioService.startIndex = 0;
						}
					}
					// After the UI is refreshed, the merged playlist is written back through the
					// manager so the saved copy carries the current index and modes.
					refreshList();
					updateShuffleIndicator( loadShuffleMode() );
					updateRepeatIndicator( loadRepeatMode() );
					savePlaylist();
					if ( updateService == true ) {
						audioService.setPlaylist( servicePlaylist );
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Restarts the blinking time if the service was already paused on this
					// playlist when the new list arrived.
					if ( ( audioService != null ) && isPlayingCurrentPlaylist() == true && audioService.getState() == PlaybackState.Paused ) {
						if ( blinkTimer != null ) {
							blinkTimer.start();
						}
					}
				}
			} else if ( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) == true ) {
				// No saved copy was usable, so the playlist is rebuilt from resources through an
				// expansion.
				expandPlaylist();
			} else if ( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) == true ) {
				// Mirrors the LOADED branch, except that the expansion was requested with
				// SAVE_AFTER_EXPANDING, so no separate save is sent here.
				boolean updateService = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) == true ) );
				final RepeatMode repeatMode = loadRepeatMode();
				final ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist loadedPlaylist = Audio167077_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					final Playlist servicePlaylist = playlist;
					if ( audioService != null && servicePlaylist != null ) {
						final Playlist serviceCurrentPlaylist = audioService.getPlaylist();
						// stays false while the service is busy with an unrelated playlist
						boolean handOver = true;
						if ( serviceCurrentPlaylist != null ) {
							Playlist.beginSync();
							if ( serviceCurrentPlaylist.isEqualTo( playlist ) == false ) {
								if ( serviceCurrentPlaylist.isSamePlaylist( servicePlaylist ) == true ) {
									int currentIndex = serviceCurrentPlaylist.getCurrentIndex();
									boolean currentSame = true;
									if ( currentIndex == -1 ) {
										currentSame = false;
									} else {
										final AudioItem currentItem = serviceCurrentPlaylist.getItem( currentIndex );
										final AudioItem serviceCurrentItem = audioService.getCurrentItem();
										currentSame = AudioItem.areSame( currentItem, serviceCurrentItem );
									}
									if ( currentSame == false ) {
										currentIndex = -1;
										final AudioItem currentItem = audioService.getCurrentItem();
										if ( currentItem != null ) {
											currentIndex = servicePlaylist.indexOf( currentItem );
											if ( currentIndex == -1 ) {
												currentIndex = servicePlaylist.indexOfUri( currentItem.uri );
											}
										}
									}
									if ( servicePlaylist.isValidIndex( currentIndex ) == true ) {
										servicePlaylist.setCurrentIndex( currentIndex );
									}
								} else {
									handOver = false;
								}
							}
							if ( handOver == true ) {
								servicePlaylist.playerState = audioService.getState();
							}
						}
						if ( handOver == true ) {
							audioService.setPlaylist( servicePlaylist );
							audioService.startIndex = 0;
						}
					}
					refreshList();
					updateShuffleIndicator( loadShuffleMode() );
					updateRepeatIndicator( loadRepeatMode() );
					if ( updateService == true ) {
						audioService.setPlaylist( servicePlaylist );
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden whether or not a playlist was delivered, ending the
				// progress shown by expandPlaylist.
				hideRefreshProgress();
			} else if ( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) == true ) {
			} else if ( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.ERROR".equals( action ) == true ) {
				// The status extra must name a PlaylistStatus constant, or valueOf throws.
				final String statusString = intent.getStringExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS" );
				if ( statusString != null ) {
					final PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch ( status ) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays. It updates the seek bar and elapsed time and
	 * reschedules itself through the seek bar only while isPlaying stays true, so polling stops by
	 * itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable						progressUpdater					= new Runnable() {
																				public void run() {
																					if ( audioService != null ) {
																						if ( seekBar != null ) {
																							final int position = audioService.getPosition();
																							if ( position != -1 ) {
																								seekBar.setProgress( position );
																								setCurrentTimeText( TimeFormatter.format( position ) );
																							} else {
																								seekBar.setProgress( position );
																								setCurrentTimeText( "0:00" );
																							}
																							if ( audioService.isPlaying() == true ) {
																								seekBar.postDelayed( progressUpdater, 1000 );
																							}
																						}
																					}
																				}
																			};
	private AudioServiceReceiver			audioServiceReceiver;
	private SetRingtoneReceiver				ringtoneReceiver;
	private PlaylistManagerReceiver			playlistReceiver;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable( this, "material" );
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Request 50 returns from the system screen opened by requestWriteSettingsAndSetSound. If
	 * access was granted, the remembered type and track go on to setAsSound; if not, the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// 50: returning from the system screen that grants write-settings access
		if ( requestCode == 50 ) {
			if ( canWriteSettings() == true ) {
				if ( pendingRequestCode != -1 ) {
					if ( pendingTrackIndex != -1 ) {
						setAsSound( pendingRequestCode, pendingTrackIndex );
					}
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
	/**
	 * Play hands this playlist to the service and sends the play action with the playlist's
	 * current index (0 without a playlist). Pause and stop only send the service's own actions.
	 */
	public void onClick( final View view ) {
		if ( view != null ) {
			final int id = view.getId();
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					final Intent actionIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					int trackIndex = 0;
					if ( playlist != null ) {
						trackIndex = playlist.getCurrentIndex();
					}
					actionIntent.putExtra( "com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", trackIndex );
					actionIntent.putExtra( "com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0 );
					startService( actionIntent );
				}
			} else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					final Intent actionIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( actionIntent );
				}
			} else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					final Intent actionIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( actionIntent );
				}
			} else if ( id == R.id.prev ) {
				// Previous and next go to the service while it plays this playlist. Otherwise only
				// the local cursor moves and the list redraws, so nothing starts playing.
				if ( isPlayingCurrentPlaylist() == true ) {
					final Intent actionIntent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
					startService( actionIntent );
				} else {
					if ( playlist != null ) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if ( id == R.id.next ) {
				if ( isPlayingCurrentPlaylist() == true ) {
					final Intent actionIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( actionIntent );
				} else {
					if ( playlist != null ) {
						playlist.advance( AdvanceReason.MANUAL );
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if ( id == R.id.indicator_shuffle ) {
				// Toggles between the two modes, using the stored mode rather than the playlist's
				// field as the current value.
				final ShuffleMode shuffleMode = loadShuffleMode();
				if ( shuffleMode == ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			} else if ( id == R.id.indicator_repeat ) {
				// Cycles OFF, then one track, then all tracks, then back to OFF, showing a toast
				// for each new mode.
				final RepeatMode repeatMode = loadRepeatMode();
				switch ( repeatMode ) {
					case OFF: {
						setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					}
					case ONE_TRACK: {
						setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					}
				}
			}
		}
	}
	/**
	 * Runtime write-settings access exists only from API 23; earlier versions always report true.
	 */
	private boolean canWriteSettings() {
		return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) ? Settings.System.canWrite( this ) : true;
	}
	/**
	 * PHONE_TYPE_NONE means the device has no phone radio; a missing TelephonyManager is treated
	 * as having one.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager != null ? ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) : true; 
	}
	/**
	 * Each menu item's id carries the track's list position (see onCreateContextMenu) and its
	 * group selects the action. Handled groups return true; unknown groups and an id of -1 go to
	 * the superclass.
	 */
	public boolean onContextItemSelected( MenuItem item ) {
		boolean success = false;
		final int index = item.getItemId();
		if ( index != -1 ) {
			final int groupId = item.getGroupId();
			switch ( groupId ) {
				// Groups 1 to 3 set a sound. With write-settings access the flow goes straight to
				// setAsSound; without it the user is asked to grant access first, and the request
				// resumes in onActivityResult.
				case 1: {
					if ( ringtoneMenuEnabled == true ) {
						if ( canWriteSettings() == true ) {
							setAsSound( 1, index );
						} else {
							requestWriteSettingsAndSetSound( 1, index );
						}
					}
					break;
				}
				case 2: {
					if ( notificationMenuEnabled == true ) {
						if ( canWriteSettings() == true ) {
							setAsSound( 2, index );
						} else {
							requestWriteSettingsAndSetSound( 2, index );
						}
					}
					break;
				}
				case 3: {
					if ( alarmMenuEnabled == true ) {
						if ( canWriteSettings() == true ) {
							setAsSound( 3, index );
						} else {
							requestWriteSettingsAndSetSound( 3, index );
						}
					}
					break;
				}
				// Shares a text line describing the track, falling back to the app name, or shows
				// a toast when there is no playlist or item.
				case 4: {
					if ( shareMenuEnabled == true ) {
						Intent shareIntent = null;
						if ( playlist != null ) {
							final AudioItem item1 = playlist.getItem( index );
							if ( item1 != null ) {
								String description = describeItem( item1 );
								if ( description.length() == 0 ) {
									description = getString( R.string.listening_to, AppUtils.getAppName( this, themeIndex ) );
								}
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, description );
							} else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if ( shareIntent != null ) {
							startActivity( shareIntent );
						}
					}
					break;
				}
				// Remembers the item and opens the progress dialog; onPrepareDialog for id 3
				// starts the actual lookup from pendingItem.
				case 6: {
					if ( playlist != null ) {
						final AudioItem item1 = playlist.getItem( index );
						if ( item1 != null ) {
							item1.source.isLive();
							pendingItem = item1;
							showDialog( 3 );
						}
					}
					break;
				}
				// Queues a download of a cacheable, non-live track. The bound service is called
				// directly, with its third argument matching the AUTOPLAY extra used on the
				// fallback path. When the cache service is not bound, an intent starts it instead.
				case 11: {
					if ( playlist != null ) {
						final AudioItem item1 = playlist.getItem( index );
						if ( item1 != null && item1.isCacheable() == true ) {
							if ( item1.source.isLive() == false ) {
								if ( cacheService != null ) {
									cacheService.download( item1.uri, false, true );
								} else {
									final Intent actionIntent = new Intent( "com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									actionIntent.putExtra( "com.meldetec.teloletpoharyanto.extra.FROM_URI", item1.uri );
									actionIntent.putExtra( "com.meldetec.teloletpoharyanto.extra.AUTOPLAY", true );
									startService( actionIntent );
								}
							}
						}
					}
					break;
				}
				// Same as group 11, but the download does not autoplay.
				case 12: {
					if ( playlist != null ) {
						final AudioItem item1 = playlist.getItem( index );
						if ( item1 != null && item1.isCacheable() == true ) {
							if ( item1.source.isLive() == false ) {
								if ( cacheService != null ) {
									cacheService.download( item1.uri, false, false );
								} else {
									final Intent actionIntent = new Intent( "com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									actionIntent.putExtra( "com.meldetec.teloletpoharyanto.extra.FROM_URI", item1.uri );
									actionIntent.putExtra( "com.meldetec.teloletpoharyanto.extra.AUTOPLAY", false );
									startService( actionIntent );
								}
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; there is no intent fallback here.
				case 13: {
					if ( playlist != null ) {
						if ( cacheService != null ) {
							final AudioItem item1 = playlist.getItem( index );
							if ( item1 != null ) {
								cacheService.cancelDownload( item1.uri );
							}
						}
					}
					break;
				}
				case 14: {
					playTrack( index );
					break;
				}
				case 15: {
					playTrack( index );
					break;
				}
				// Pause and stop act only when the chosen row is the service's current track in
				// this same playlist, so a long-press on another row does nothing.
				case 16: {
					if ( audioService != null && playlist != null ) {
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							final Intent actionIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( actionIntent );
						}
					}
					break;
				}
				case 17: {
					if ( audioService != null && playlist != null ) {
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							final Intent actionIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( actionIntent );
						}
					}
					break;
				}
				// Rewinds to the start. For the track the service is on, it seeks to 0 and also
				// resets the cached progress. For any other track, only the cached progress is
				// reset, and only while the cache service is bound. The list redraws when
				// something changed.
				case 18: {
					if ( audioService != null && playlist != null ) {
						boolean progressChanged = false;
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );
							progressChanged = true;
							if ( cacheService != null ) {
								cacheService.setProgress( playlist.uriAt( index ), 0 );
							}
						} else {
							if ( cacheService != null ) {
								cacheService.setProgress( playlist.uriAt( index ), 0 );
								progressChanged = true;
							}
						}
						if ( progressChanged == true ) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy, through the bound service or by an intent that starts
				// it.
				case 19: {
					if ( playlist != null ) {
						final AudioItem item1 = playlist.getItem( index );
						if ( item1 != null ) {
							if ( cacheService != null ) {
								cacheService.deleteCachedFile( item1.uri );
							} else {
								final Intent actionIntent = new Intent( "com.meldetec.teloletpoharyanto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								actionIntent.putExtra( "com.meldetec.teloletpoharyanto.extra.FROM_URI", item1.uri );
								startService( actionIntent );
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected( item );
				}
			}
			success = true;
		} else {
			success = super.onContextItemSelected( item );
		}
		return success;
	}
	/**
	 * Builds the screen. It inflates the control bar, wires the buttons and list, restores saved
	 * fields, then picks the playlist source. When the manager is idle, an expandable playlist is
	 * loaded from its saved file, and a plain one is built from resources at once. When the
	 * manager is busy, its result will arrive as a broadcast.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setToolbarTitle( R.string.Audio167077_activity_title );
		final ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
		if ( viewStub != null ) {
			viewStub.setLayoutResource( R.layout.music_controls );
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			viewStub.setInflatedId( -1 );
			View view = viewStub.inflate();
			if ( view == null ) {
				viewStub.setVisibility( View.GONE );
			}
		}
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		ImageButton stopButton = (ImageButton) findViewById( R.id.prev );
		if ( stopButton != null ) {
			stopButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null ) {
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null ) {
			shuffleIndicator.setOnClickListener( this );
		}
		ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null ) {
			repeatIndicator.setOnClickListener( this );
		}
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		if ( themeIndex == -1 ) {
			themeIndex = AppUtils.getThemeId( this );
		}
		boolean wasShowingTrackInfo = false;
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			wasShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			// A parcelled pending item means a lookup was interrupted; it counts as showing info
			// so the playlist reload below uses a zero max age.
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null ) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			progressActive = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		pendingRestore = false;
		if ( Audio167077_PlaylistManager.isLoadingOrExpanding( this ) == false ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio167077_track_types, R.array.Audio167077_track_files );
			if ( playlistExpandable == true ) {
				needRefreshAction = true;
				// 86400000 ms is one day (24 × 60 × 60 × 1000); it is passed as the saved file's
				// allowed age.
				long maxAge = 86400000L;
				if ( ( showingTrackInfo == true ) || ( wasShowingTrackInfo == true ) ) {
					maxAge = 0L;
				}
				loadPlaylist( maxAge );
			} else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays, keyed like the expanded one, with the stored modes.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.key = "Audio167077/playlist_640020_417767_167077";
				final Playlist.PlaylistExpander tracksExpander = expander.fromResources( this, R.array.Audio167077_track_files, R.array.Audio167077_track_titles, R.array.Audio167077_track_descriptions, R.array.Audio167077_track_types );
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = loadShuffleMode();
				tracksExpander.repeatMode = loadRepeatMode();
				tracksExpander.className = getClass().getName();
				this.playlist = tracksExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start while the manager is already working, the expandable flags are
			// recomputed; after recreation they came from the bundle instead.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio167077_track_types, R.array.Audio167077_track_files );
				needRefreshAction = playlistExpandable;
			}
			if ( Audio167077_PlaylistManager.isExpanding( this ) == true ) {
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust music volume on this screen.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdHelper.setupAds( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		final WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		final Display display = windowManager.getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to derive colours from the toolbar theme, since no palette
		// colour exists yet.
		applyToolbarColors( -1 );
	}
	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is an
	 * indeterminate progress dialog; cancelling it cancels the lookup and removes the dialog, so
	 * it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		switch ( id ) {
			case 2: {
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						showingTrackInfo = false;
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
					public void onCancel( DialogInterface dialog ) {
						showingTrackInfo = false;
					}
				} ).create();
				break;
			}
			case 3: {
				final ProgressDialog progress = new ProgressDialog( this );
				dialog = progress;
				String message = getString( R.string.getting_track_info );
				progress.setMessage( message );
				progress.setIndeterminate( true );
				progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					public void onCancel( DialogInterface dialog ) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;
			}
			default: {
				dialog = super.onCreateDialog( id );
			}
		}
		return dialog;
	}
	/**
	 * Shows share as a toolbar action when enabled. The refresh item is kept only for expandable
	 * playlists, and a spinner that was requested before the menu existed is applied now.
	 */
	public boolean onCreateOptionsMenu( Menu menu ) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if ( shareActionEnabled == true ) {
			final MenuItem actionItem = menu.findItem( R.id.share );
			if ( actionItem != null ) {
				actionItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( actionItem != null ) {
					actionItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					actionItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		if ( needRefreshAction == true ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( progressActive == true ) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	/**
	 * Cancels any lookup in progress so it cannot post a dialog to a destroyed activity, and drops
	 * the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		Intent intent = null;
		switch ( item.getItemId() ) {
			// Share text prefers the service's now-playing title, skipping the no_track message,
			// plus the uri when the item allows it. Without a track it describes the playlist's
			// current item, and if that is still empty it names the app.
			case R.id.share: {
				handled = true;
				String description = "";
				if ( audioService != null && audioService.hasTrack() ) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 ) {
						if ( title.equals( getString( R.string.no_track ) ) == false ) {
							description = getString( R.string.listening_to, title );
						}
					}
					final AudioItem item1 = audioService.getCurrentItem();
					if ( item1 != null && item1.showUri() ) {
						if ( description.length() > 0 ) {
							description = description + " ";
						}
						description = description + item1.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					description = describeItem( playlist.getCurrentItem() );
				}
				if ( description.length() == 0 ) {
					description = getString( R.string.listening_to, AppUtils.getAppName( this, themeIndex ) );
				}
				intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, description );
				startActivity( intent );	
				break;
			}
			case R.id.stop: {
				handled = true;
				if ( audioService != null ) {
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;
			}
			// Saves the scroll position before expanding so refreshList can scroll back once the
			// new list arrives.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode( ShuffleMode.SHUFFLE, null );
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode( ShuffleMode.SEQUENTIAL, null );
				break;
			}
			case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.OFF, null );
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			}
			// Always answers with a toast.
			case R.id.goto_current_track: {
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}
		}
		if ( handled == false ) {
			handled = super.onOptionsItemSelected( item );
		}
		return handled;
	}
	/**
	 * Stores the scroll position, player state and current index in this activity's preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedConfig = false;
	}
	/**
	 * For dialog 2, each section (artist, album, year, stream stats, description) has its heading,
	 * rule and text shown only when its field is non-empty. The title falls back to a "no title"
	 * string.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		if ( id == 2 ) {
			if ( ( showingTrackInfo == true ) && ( trackInfoView != null ) ) {
				TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleText != null ) {
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleText.setText( trackInfoTitle );
					} else {
						titleText.setText( getString( R.string.track_has_no_title ) );
					}
				}
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if ( artistText != null ) {
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.GONE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.GONE );
					}
					if ( artistText != null ) {
						artistText.setVisibility( View.GONE );
					}
				}
				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if ( albumText != null ) {
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.GONE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.GONE );
					}
					if ( albumText != null ) {
						albumText.setVisibility( View.GONE );
					}
				}
				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if ( yearText != null ) {
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.GONE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.GONE );
					}
					if ( yearText != null ) {
						yearText.setVisibility( View.GONE );
					}
				}
				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if ( shoutcastText != null ) {
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.GONE );
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.GONE );
					}
					if ( shoutcastText != null ) {
						shoutcastText.setVisibility( View.GONE );
					}
				}
				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if ( descriptionText != null ) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scroll != null ) {
							// The scroll is posted because the ScrollView has no measured content
							// yet while the dialog is being prepared.
							scroll.post( new Runnable() {
								public void run() {
									scroll.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.GONE );
					}
					if ( descriptionText != null ) {
						descriptionText.setVisibility( View.GONE );
					}
				}
			}
		} else if ( id == 3 ) {
			final AudioItem item = pendingItem;
			if ( item != null ) {
				if ( item.source.isLive() == true ) {
					if ( isNewHtml( item.uri ) == true ) {
						pendingItem = item;
						final Audio167077_TrackLookupCallback listener = new Audio167077_TrackLookupCallback( this, item );
						MetadataTask metadataTask = new MetadataTask( listener );
						trackInfoTask = metadataTask;
						metadataTask.execute( item.uri );
					} else {
						showTrackInfo( item, PlaylistResult.empty() );
					}
				} else {
					pendingItem = item;
					final Audio167077_TrackInfoLoadCallback listener = new Audio167077_TrackInfoLoadCallback( this, item );
					if ( item.isAsset() == true ) {
						AssetMetadataTask metadataTask = new AssetMetadataTask( listener );
						trackInfoTask = metadataTask;
						try {
							String uri = item.uri;
							// Asset paths are relative to the playlist's folder when it has one;
							// for example, folder "a" and uri "b.mp3" open "a/b.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if ( folder != null && "".equals( folder ) == false ) {
								uri = folder + "/" + uri;
							}
							final AssetFileDescriptor descriptor = getAssets().openFd( uri );
							metadataTask.execute( descriptor );
						} catch ( final IOException e ) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post( new Audio167077_TrackInfoFallbackRunnable( this, item ) );
							}
						}
					} else {
						final StreamInfoTask streamInfoTask = new StreamInfoTask( listener );
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute( item.uri );
					}
				}
			} else {
				// With no pending item there is nothing to look up, so an error runnable is
				// posted.
				if ( handler != null ) {
					handler.post( new Audio167077_TrackInfoErrorRunnable( this ) );
				}
			}
		}
	}
	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		final MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleItem != null ) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null ) {
				int checkedId = R.id.shuffle_mode_off;
				final ShuffleMode shuffleMode = loadShuffleMode();
				if ( shuffleMode == ShuffleMode.SEQUENTIAL ) {
					checkedId = R.id.shuffle_mode_off;
				} else {
					checkedId = R.id.shuffle_mode_on;
				}
				final MenuItem childItem = subMenu.findItem( checkedId );
				if ( childItem != null ) {
					childItem.setChecked( true );
				}
			}
		}
		final MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null ) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null ) {
				int checkedId = R.id.repeat_mode_off;
				final RepeatMode repeatMode = loadRepeatMode();
				switch ( repeatMode ) {
					case OFF: {
						checkedId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default: {
						checkedId = R.id.repeat_mode_off;
						break;
					}
				}
				final MenuItem childItem = subMenu.findItem( checkedId );
				if ( childItem != null ) {
					childItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}
	/**
	 * Request codes 1 to 3 come from setAsSound, which uses the sound type as the code, and map to
	 * the three RingtoneManager types. The pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch ( requestCode ) {
			case 1: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneOfType( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneOfType( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneOfType( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Returning to an expandable playlist reads the manager's last status. An expanded list is
	 * expanded again, and a saved one is reloaded with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable == true ) {
			AdHelper.resume();
			final PlaylistStatus status = Audio167077_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The scroll offset is read from the live dialog only while it shows; otherwise the last known
	 * value stays unsaved here and is reset on restore.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( pendingItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( ( showingTrackInfo == true ) && ( trackInfoView != null ) ) {
			final View scroll = trackInfoView.findViewById( R.id.scrollview );
			if ( scroll != null ) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressActive );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}
	/**
	 * Binds the audio service with its START action, creating it if needed. It also binds the
	 * cache service and registers the three broadcast receivers, each only if not already
	 * registered, then syncs the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType( this );
		if ( serviceBound == false ) {
			if ( serviceStarted == false ) {
				serviceStarted = true;
				final Intent startService = new Intent( "com.meldetec.teloletpoharyanto.audio.action.START", null, this, AudioService.class );
				startService.putExtra( "com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0 );
				bindService( startService, audioConnection, Context.BIND_AUTO_CREATE );
			}
		}
		if ( cacheServiceBound == false ) {
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}
		if ( audioServiceReceiver == null ) {
			final IntentFilter audioServiceFilter = new IntentFilter( "com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED" );
			{
				audioServiceFilter.addAction( "com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED" );
				audioServiceFilter.addAction( "com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED" );
				audioServiceFilter.addAction( "com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED" );
				audioServiceFilter.addAction( "com.meldetec.teloletpoharyanto.broadcast.ERROR" );
				audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
			}
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				registerReceiver( audioServiceReceiver, audioServiceFilter );
			}
		}
		if ( ringtoneReceiver == null ) {
			final IntentFilter ringtoneFilter = new IntentFilter( "com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET" );
			{
				ringtoneFilter.addAction( "com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR" );
				ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			}
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				registerReceiver( ringtoneReceiver, ringtoneFilter );
			}
		}
		if ( playlistReceiver == null ) {
			final IntentFilter playlistFilter = new IntentFilter( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			{
				playlistFilter.addAction( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
				playlistFilter.addAction( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				playlistFilter.addAction( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
				playlistFilter.addAction( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.ERROR" );
				playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
			}
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				registerReceiver( playlistReceiver, playlistFilter );
			}
		}
		updateSeekBar();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * unbinds both services and unregisters the receivers. Cached view references are cleared so
	 * they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ( playlistExpandable == true ) {
			if ( Audio167077_PlaylistManager.isSavingOrExpanding( this ) == false ) {
				savePlaylist();
			}
		}
		if ( cacheTask != null ) {
			cacheTask.cancel( true );
			cacheTask = null;
		}
		if ( serviceBound == true ) {
			unbindService( audioConnection );
			serviceBound = false;
			serviceStarted = false;
		}
		if ( cacheServiceBound == true ) {
			unbindService( cacheConnection );
			cacheServiceBound = false;
		}
		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	/**
	 * -1 for the background means no swatch colour; the control bar is recoloured only when a real
	 * one arrives.
	 */
	@Override
	protected void onToolbarSwatchReady( final int bgColor, final int fgColor ) {
		if ( bgColor != -1 ) {
			toolbarColor = bgColor;
			final LinearLayout musicControlBar = (LinearLayout) findViewById( R.id.music_controls );
			if ( musicControlBar != null ) {
				musicControlBar.setBackgroundColor( toolbarColor );
			}
		}
		applyToolbarColors( fgColor );
	}
	@Override
	protected void onUserLeaveHint() {}
	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}
	/**
	 * Every action item uses the row position as its id, which onContextItemSelected reads back.
	 * The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, int position ) {
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			final AudioItem item = playlist.getItem( position );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneMenuEnabled == true && hasTelephony() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationMenuEnabled == true ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmMenuEnabled == true ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareMenuEnabled == true ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public void onItemClick( int position ) {
		if ( position >= 0 ) {
			playTrack( position );
		}
	}
	/**
	 * The pause button shows only when the caller reports playback and the service is playing this
	 * playlist; otherwise play shows.
	 */
	private void updatePlayPauseButtons( boolean isPlayingCurrentPlaylist ) {
		final boolean showPause = isPlayingCurrentPlaylist && isPlayingCurrentPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( showPause == true ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( showPause == true ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	/**
	 * A first fully visible position of -1 (no row fully on screen) is stored as 0. commit writes
	 * synchronously so the values exist before the activity stops.
	 */
	private void savePlaylistState() {
		if ( layoutManager != null ) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisibleItem == -1 ) {
				firstVisibleItem = 0;
			}
			final SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null ) {
				final Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", firstVisibleItem );
					if ( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * The playlist goes into the manager's static slot before the service starts, so the SAVE
	 * action finds it there.
	 */
	private void savePlaylist() {
		final Intent serviceIntent = new Intent( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.action.SAVE", null, this, Audio167077_PlaylistManager.class );
		serviceIntent.putExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167077_playlist.json" );
		Audio167077_PlaylistManager.setLoadedPlaylist( playlist );
		startService( serviceIntent );
	}
	/**
	 * The adapter is created once and later only given the new playlist. The saved scroll position
	 * is then reapplied, and a pending restore starts track 0 if the service is stopped or paused
	 * on a different playlist.
	 */
	private void refreshList() {
		if ( recyclerView != null ) {
			if ( recyclerView.getAdapter() == null ) {
				recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio167077 ) );
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist( playlist );
				}
			}
			final SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null ) {
				int index = preferences.getInt( "listIndex", 0 );
				if ( layoutManager != null ) {
					layoutManager.scrollToPosition( index );
				}
			}
			if ( pendingRestore == true && playlist != null && audioService != null ) {
				final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() == true || ( audioService.isPaused() == true && samePlaylist == false ) ) {
					playTrack( 0 );
				}
				pendingRestore = false;
			}
		}
	}
	private boolean isPlayingCurrentPlaylist() {
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) == true );
	}
	/**
	 * Sets the current index locally, then hands the playlist to the service with a play intent
	 * for that index. titleView is cleared so updateSeekBar looks it up again and sets the title.
	 * If no connection exists, the play intent itself is used to bind.
	 */
	private void playTrack( int trackIndex ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( trackIndex );
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = ( adapter != null ? adapter.getItem( trackIndex ) : null );
		if ( item != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;
				audioService.setAutoPlay( false );
				final Intent actionIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				actionIntent.putExtra( "com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", trackIndex );
				startService( actionIntent );
				titleView = null;
				if ( serviceBound == false ) {
					serviceStarted = true;
					bindService( actionIntent, audioConnection, Context.BIND_AUTO_CREATE );
				} else {
					updateSeekBar();
				}
			}
		}
	}
	/**
	 * The manager reads the saved JSON file and rejects it if older than maxAge, answering with
	 * LOADED or NOT_LOADED.
	 */
	private void loadPlaylist( long maxAge ) {
		final Intent intent = new Intent( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.action.LOAD", null, this, Audio167077_PlaylistManager.class );
		intent.putExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167077_playlist.json" );
		intent.putExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}
	/**
	 * Seeds the manager with a playlist shell (key, modes, owning class) and the four resource
	 * arrays to fill it. SAVE_AFTER_EXPANDING writes the result to the same JSON file, and the
	 * spinner runs until EXPANDED or an error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio167077_PlaylistManager.class );
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.key = "Audio167077/playlist_640020_417767_167077";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio167077_PlaylistManager.setLoadedPlaylist( expander.build() );
		intent.putExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167077_track_files );
		intent.putExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167077_track_titles );
		intent.putExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167077_track_descriptions );
		intent.putExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167077_track_types );
		intent.putExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167077_playlist.json" );
		intent.putExtra( "com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showRefreshProgress();
	}
	/**
	 * Reconciles the cache store with the playlist off the UI thread. It marks entries unavailable
	 * when caching is off or the file is gone, starts auto-downloads for queued items, and sets
	 * stale PLAYING or STREAMING entries to STOPPED. It then gives the current track its live
	 * status. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio167077		activity;
		@Override
		protected Object doInBackground( Object[] params ) {
			boolean changed = false;
			if ( activity.playlist != null && activity.cacheService != null ) {
				final boolean keepCached = CachePrefs.keepCache();
				final boolean autoDownload = CachePrefs.autoDownload();
				if ( activity.audioService != null ) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					// When the service is not playing this playlist, an empty item serves as the
					// current track so no row matches.
					AudioItem currentItem = ( playingPlaylist == true ) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for ( int i = 0; ( i < count ) && ( isCancelled() == false ); i++ ) {
						final AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							final String key = item.uri;
							final boolean currentTrack = item.matches( currentItem );
							if ( activity.cacheService.containsItem( key ) == true ) {
								final CacheItem cachedItem = activity.cacheService.getItem( key );
								if ( cachedItem.available == true ) {
									boolean setUnavailable = !keepCached;
									if ( setUnavailable == false ) {
										// Caching switched off marks every available entry
										// unavailable. With caching on, only entries with an empty
										// key or a missing file are marked. For example, key "u"
										// with no file at getFilePath("u") becomes unavailable.
										setUnavailable = ( activity.cacheService == null || ( key == null || key.length() <= 0 || ( new File( activity.cacheService.getFilePath( key ) ).exists() == false ) ) );
									}
									if ( setUnavailable == true ) {
										activity.cacheService.setAvailable( key, false );
										changed = true;
									}
								}
								final CacheItem.Status status = cachedItem.status;
								if ( autoDownload == true && status == CacheItem.Status.QUEUED ) {
									if ( item.isCacheable() == true && item.source.isLive() == false ) {
										activity.cacheService.download( item.uri, false, false );
									}
								} else if ( status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING ) {
									if ( playingPlaylist == false || currentTrack == false ) {
										activity.cacheService.setStatus( key, CacheItem.Status.STOPPED );
										changed = true;
									}
								}
							}
							if ( playingPlaylist == true && currentTrack == true ) {
								if ( activity.audioService.isPlaying() == true ) {
									if ( activity.audioService.isStreaming() == true ) {
										activity.cacheService.setStatus( key, CacheItem.Status.STREAMING );
										changed = true;
									} else {
										activity.cacheService.setStatus( key, CacheItem.Status.PLAYING );
										changed = true;
									}
								} else if ( activity.audioService.isPaused() == true ) {
									activity.cacheService.setStatus( key, CacheItem.Status.PAUSED );
									changed = true;
								}
							}
						}
					}
				} else {
					final int count = activity.playlist.size();
					for ( int i = 0; ( i < count ) && ( isCancelled() == false ); i++ ) {
						final AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							final String key = item.uri;
							if ( activity.cacheService.containsItem( key ) == true ) {
								final CacheItem cachedItem = activity.cacheService.getItem( key );
								if ( cachedItem.available == true ) {
									boolean setUnavailable = !keepCached;
									if ( setUnavailable == false ) {
										setUnavailable = ( activity.cacheService == null || ( key == null || key.length() <= 0 || ( new File( activity.cacheService.getFilePath( key ) ).exists() == false ) ) );
									}
									if ( setUnavailable == true ) {
										activity.cacheService.setAvailable( key, false );
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				final AudioCacheService service = activity.cacheService;
			}
			return ( new Boolean( changed ) );
		}
		@Override
		protected void onCancelled() {}
		@Override
		protected void onPostExecute( Object result ) {
			final Boolean changed = (Boolean) result;
			// The result flags whether any entry changed; only then does the list redraw, and
			// never after cancellation.
			if ( isCancelled() == false ) {
				if ( changed == true ) {
					if ( activity.recyclerView != null ) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	/**
	 * The stored REPEAT_MODE wins, with OFF as the default. valueOf throws on an unknown stored
	 * name. The playlist, service and OFF fallbacks apply only when the preferences object is
	 * null.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		final SharedPreferences preferences = getSharedPreferences( "com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE );
		if ( preferences != null ) {
			mode = RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			} else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Same rule as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		final SharedPreferences preferences = getSharedPreferences( "com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE );
		if ( preferences != null ) {
			mode = ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() ) );
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * OFF and unknown modes use the plain icon in the tint colour; one track uses the repeat-one
	 * icon, and all tracks the plain icon, both in the accent colour.
	 */
	private void updateRepeatIndicator( RepeatMode repeatMode ) {
		final ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null ) {
			switch ( repeatMode ) {
				case OFF: {
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.resolveColor( Audio167077.this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				}
				default: {
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
				}
			}
		}
	}
	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator, stores it, and
	 * shows the message if there is one.
	 */
	private void setRepeatMode( final RepeatMode repeatMode, final String message ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator( repeatMode );
		final SharedPreferences preferences = getSharedPreferences( "com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE );
		if ( preferences != null ) {
			Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}
	/**
	 * SHUFFLE only recolours the current icon to the accent colour, while the other modes also
	 * reset the drawable.
	 */
	private void updateShuffleIndicator( ShuffleMode shuffleMode ) {
		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null ) {
			switch ( shuffleMode ) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
				}
			}
		}
	}
	/**
	 * Shuffles the local list when shuffle is turned on. The service's list is reshuffled only if
	 * its order differs from the local one, so when both already share the freshly shuffled order
	 * they stay identical. The mode is then stored and shown.
	 */
	private void setShuffleMode( final ShuffleMode shuffleMode, final String message ) {
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == ShuffleMode.SHUFFLE && ( playlist != null ? servicePlaylist.hasSameOrder( playlist ) == false : true ) ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator( shuffleMode );
		final SharedPreferences preferences = getSharedPreferences( "com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE );
		if ( preferences != null ) {
			final Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}
	private void setCurrentTimeText( String timeText ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( timeText );
		}
	}
	private void setTotalTimeText( String timeText ) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( timeText );
		}
	}

	/**
	 * statusText is updated first so the text survives even when the title view is not found.
	 */
	private void setTrackTitle( String trackTitle ) {
		statusText = trackTitle;
		if ( titleView == null ) {
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( titleView != null ) {
			titleView.setText( trackTitle );
		}
	}
	/**
	 * Always looks the seek bar up again because onStop clears it. The bar is enabled only while
	 * the service plays this playlist. Its range is the track duration, polling starts when
	 * playing, and the listener seeks only for user drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService == null || isPlayingCurrentPlaylist() == false ) {
				seekBar.setEnabled( false );
			} else {
				seekBar.setEnabled( true );
				if ( audioService.hasTrack() == true ) {
					seekBar.setMax( audioService.getDuration() );
					if ( titleView == null ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					final int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
					final int duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTimeText( TimeFormatter.format( duration ) );
					} else {
						setTotalTimeText( "0:00" );
					}
					if ( audioService.isPlaying() == true ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					seekBar.setProgress( 0 );
				}
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						if ( fromUser == true ) {
							if ( audioService != null ) {
								if ( isPlayingCurrentPlaylist() == true ) {
									audioService.seekTo( progress );
								}
								setCurrentTimeText( TimeFormatter.format( progress ) );
							}
						}
					}
					public void onStartTrackingTouch( SeekBar seekBar ) {};
					public void onStopTrackingTouch( SeekBar seekBar ) {};
				} );
				updatePlayPauseButtons( audioService.isPlaying() );
			}
		}
	}
	/**
	 * Writing the sound file needs WRITE_EXTERNAL_STORAGE. The sound type doubles as the
	 * permission request code so onRequestPermissionsResult can finish the job. If a rationale is
	 * due, a confirm dialog comes first, and declining clears the pending request. With permission
	 * already granted, the sound is set at once.
	 */
	private void setAsSound( int soundType, int itemIndex ) {
		pendingRequestCode = soundType;
		pendingTrackIndex = itemIndex;
		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == true ) {
				String message = getString( R.string.file_save_permission_request );
				showConfirmDialog( message, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int button ) {
						switch ( button ) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions( Audio167077.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
			} else {
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType );
			}
		} else {
			switch ( soundType ) {
				case 1: {
					setRingtoneOfType( itemIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				}
				case 2: {
					setRingtoneOfType( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				}
				case 3: {
					setRingtoneOfType( itemIndex, RingtoneManager.TYPE_ALARM );
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Sends the user to the system write-settings screen for this package; result code 50 brings
	 * the flow back to onActivityResult.
	 */
	private void requestWriteSettingsAndSetSound( int soundType, int itemIndex ) {
		pendingRequestCode = soundType;
		pendingTrackIndex = itemIndex;
		String message = getString( R.string.write_settings_permission_request );
		showConfirmDialog( message, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int button ) {
				switch ( button ) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent settingsIntent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
						settingsIntent.setData( Uri.parse( "package:com.meldetec.teloletpoharyanto" ) );
						startActivityForResult( settingsIntent, 50 );
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		} );
	}
	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}
	/**
	 * Builds the share text. The title gets any album, artist and year in brackets, for example
	 * "Song (A, B, Y)" or "Song (B)". The uri follows when the item allows it, and an untitled
	 * item uses its uri alone. The result is always wrapped in the listening_to string.
	 */
	private String describeItem( AudioItem item ) {
		String trackInfo = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );
				if ( hasAlbum == true || hasArtist == true || hasYear == true ) {
					title += " (";
					if ( hasAlbum == true ) {
						title += album;
						if ( hasArtist == true ) {
							title += ", " + artist;
						}
						if ( hasYear == true ) {
							title += ", " + year;
						}
					} else if ( hasArtist == true ) {
						title += artist;
						if ( hasYear == true ) {
							title += ", " + year;
						}
					} else if ( hasYear == true ) {
						title += year;
					}
					title += ")";
				}
				trackInfo = title;
				if ( item.showUri() == true ) {
					if ( trackInfo.length() > 0 ) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			} else {
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 ) {
					trackInfo = item.uri;
				} else {
					trackInfo = "";
				}
			}
		} else {
			trackInfo = "";
		}
		return getString( R.string.listening_to, trackInfo );
	}
	/**
	 * Needs mounted external storage and a valid position. Live streams are refused, and a
	 * ringtone is refused on devices without telephony. SetRingtoneService then receives the item,
	 * playlist folder and type, and replies with the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtoneOfType( int trackIndex, int soundType ) {
		final String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( state ) == true ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex( trackIndex ) ) {
					item = playlist.getItem( trackIndex );
				}
				if ( item != null ) {
					if ( item.source.isLive() == true ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
					} else {
						if ( hasTelephony() || ( soundType != RingtoneManager.TYPE_RINGTONE ) ) {
							final Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
							setRingtoneIntent.putExtra( "com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", item );
							setRingtoneIntent.putExtra( "com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							setRingtoneIntent.putExtra( "com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", soundType );
							startService( setRingtoneIntent );
						} else {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
		}
	}
	/**
	 * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException.
	 */
	private String getTypeName( int type ) {
		String typeName = null;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString( R.string.ringtone );
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString( R.string.notification_sound );
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString( R.string.alarm_sound );
				break;
			}
			default: {
				throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}
		return typeName;
	}
	/**
	 * Without a refresh item the request is remembered in progressActive, and onCreateOptionsMenu
	 * applies it later.
	 */
	private void showRefreshProgress() {
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, R.layout.actionbar_indeterminate_progress );
			progressActive = false;
		} else {
			progressActive = true;
		}
	}
	private void hideRefreshProgress() {
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, (View) null );
		}
		progressActive = false;
	}
	/**
	 * Both buttons share one listener, which tells them apart by the button argument, while back
	 * or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, buttonListener ).setNegativeButton( android.R.string.cancel, buttonListener ).setOnCancelListener( cancelListener ).create().show();
	}
	/**
	 * A colour of -1 derives the accent from the toolbar theme's text colour; any other value is
	 * used directly. The tint comes from the toolbar theme, with the accent passed in, and accent
	 * colours the playback controls and time labels while tint colours the shuffle and repeat
	 * indicators.
	 */
	private void applyToolbarColors( int toolbarFgColor ) {
		if ( toolbarFgColor == -1 ) {
			final int themeAttr = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
			if ( themeAttr != 0 ) {
				accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemeStyle( this, themeAttr ) );
			}
		} else {
			accentColor = toolbarFgColor;
		}
		tintColor = accentColor;
		final int themeAttr = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
		if ( themeAttr != 0 ) {
			tintColor = ThemeUtils.colorOf( ThemeUtils.getThemeStyle( this, themeAttr ), accentColor );
		}
		final ImageView playButton = (ImageView) findViewById( R.id.play );
		if ( playButton != null ) {
			playButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView pauseButton = (ImageView) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			pauseButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		final TextView titleText = (TextView) findViewById( R.id.track_title );
		if ( titleText != null ) {
			titleText.setTextColor( accentColor );
		}
		final TextView currentTimeText = (TextView) findViewById( R.id.time_current );
		if ( currentTimeText != null ) {
			currentTimeText.setTextColor( accentColor );
		}
		final ImageView prevButton = (ImageView) findViewById( R.id.prev );
		if ( prevButton != null ) {
			prevButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView nextButton = (ImageView) findViewById( R.id.next );
		if ( nextButton != null ) {
			nextButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView shuffleButton = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null ) {
			shuffleButton.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null ) {
			repeatButton.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
		final TextView totalTimeText = (TextView) findViewById( R.id.time_total );
		if ( totalTimeText != null ) {
			totalTimeText.setTextColor( accentColor );
		}
	}
	/**
	 * A null uri is never new; any other uri is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml( String html ) {
		return ( html != null && html.equals( lastBadHtml ) == false );
	};
	/**
	 * Clears the lookup state at once, then builds the info text on the handler's thread. With a
	 * real result, the title gets the stream description after a blank line, and the stats section
	 * lists online state, listeners and bitrate. Without one, only the title and item description
	 * are shown. Artist, album and year are cleared, the scroll is reset, and dialog 2 is shown.
	 */
	void showTrackInfo( final AudioItem item, final PlaylistResult track ) {
		trackInfoTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				public void run() {
					removeDialog( 3 );
					final String r = System.getProperty( "line.separator" );
					if ( track != null && track != PlaylistResult.empty() ) {
						if ( track.getDescription().length() > 0 ) {
							trackInfoTitle = item.title + r + r + track.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = ( ( track.online != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) ) + r + getString( R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners ) + r + getString( R.string.metadata_peak_listeners, track.peakListeners ) + r + getString( R.string.metadata_max_listeners, track.maxListeners ) + r + getString( R.string.metadata_bitrate, track.bitrate ) );
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewHtml( item.uri );
				}
			} );
		}
	}

}
