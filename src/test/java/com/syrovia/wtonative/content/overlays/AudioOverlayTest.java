/*
 * Tests how an AudioOverlayView plays through the app's MediaPlaybackManager: taps, audio focus
 * changes, and auto-start with and without a delay. Each view is built by ContentFactory from a
 * Tile whose only overlay is the audio. The tile sits in a freshly set-up Activity.
 * ShadowMediaPlayer is told the sound's duration before each test so the player can prepare. Play
 * state is read through the manager's focus content, so the tests depend on the manager being
 * shared from the app's graph.
 */
package com.syrovia.wtonative.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.content.ContentFactory;
import com.syrovia.wtonative.content.ContentGroup;
import com.syrovia.wtonative.content.MediaPlaybackManager;
import com.syrovia.wtonative.content.delegates.IPlayable;
import com.syrovia.wtonative.foliomodel.AudioOverlay;
import com.syrovia.wtonative.foliomodel.Tile;
import com.syrovia.wtonative.folioview.FolioActivity;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.utils.ActivityLifecycleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioOverlayTest {
    private static final Uri SOUND = Uri.parse("http://127.0.0.1:1/sound.mp3");

    private static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    @Before
    public void knowTheSound() {
        // MediaInfo gives a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), SOUND),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Each call builds a new overlay, still with id "aud", and a new Activity. Its 10 × 10
     * portrait bounds and role as the tile's only overlay make it the page's first content.
     */
    private AudioOverlayView audio(boolean autoStart, int delay) {
        AudioOverlay overlay = new AudioOverlay("aud");
        overlay.uri = SOUND;
        overlay.autoStart = autoStart;
        overlay.autoStartDelay = delay;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        overlay.portraitBounds = new Rect(0, 0, 10, 10);
        Tile tile = new Tile();
        tile.overlays.add(overlay);
        ContentGroup page = get(ContentFactory.class).contentForTile(activity, null, tile, null, Orientation.PORTRAIT);
        return (AudioOverlayView) page.getContents().get(0);
    }

    /**
     * Throws if the manager has no focus content, which is why the waitFor conditions check for
     * null first.
     */
    private static IPlayable playable() {
        return get(MediaPlaybackManager.class).getFocusContent().getPlayDelegate();
    }

    /**
     * Polls about 5 seconds at most (1000 × 5 ms), idling the main looper each pass, then asserts
     * the condition once more.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, condition.call());
    }

    @Test
    public void tapPlaysAndPausesOnlyInView() {
        AudioOverlayView view = audio(false, 0);
        // Before onInView a confirmed single tap is not handled. After it, onDown claims the
        // gesture.
        assertEquals(false, view.getOnDoubleTapListener().onSingleTapConfirmed(null));
        view.getLifecycleDelegate().onInView();
        assertEquals(true, view.getOnGestureListener().onDown(null));
        view.getOnDoubleTapListener().onSingleTapConfirmed(null);
        // Idling lets the prepare and start callbacks run before the state reads PLAYING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IPlayable.PlayState.PLAYING, playable().getPlayState());
        AudioPlayable playing = (AudioPlayable) get(MediaPlaybackManager.class).getFocusContent();
        view.getOnDoubleTapListener().onSingleTapConfirmed(null);
        assertEquals(IPlayable.PlayState.PAUSED, playable().getPlayState());

        // A view rebuilt for the same overlay takes over the playable; another overlay's play stops it.
        view.getOnDoubleTapListener().onSingleTapConfirmed(null);
        AudioOverlayView other = audio(false, 0);
        other.getLifecycleDelegate().onInView();
        other.getOnDoubleTapListener().onSingleTapConfirmed(null);
        assertNotSame(playing, get(MediaPlaybackManager.class).getFocusContent());
        assertEquals(IPlayable.PlayState.PAUSED, playing.getPlayDelegate().getPlayState());
    }

    @Test
    public void audioFocusChangesPauseDuckAndRestore() {
        AudioOverlayView view = audio(false, 0);
        view.getLifecycleDelegate().onInView();
        view.getOnDoubleTapListener().onSingleTapConfirmed(null);
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayable audio = (AudioPlayable) get(MediaPlaybackManager.class).getFocusContent();

        // Ducking drops the volume to 0.2 and keeps playing. Regaining focus brings it back to
        // 1.0. A transient loss pauses, and play resumes it.
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, playable().getVolume(), 0f);
        assertEquals(IPlayable.PlayState.PLAYING, playable().getPlayState());
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, playable().getVolume(), 0f);
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(IPlayable.PlayState.PAUSED, playable().getPlayState());
        playable().play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IPlayable.PlayState.PLAYING, playable().getPlayState());
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(IPlayable.PlayState.PAUSED, playable().getPlayState());
        // The player was released, so the next play prepares a new one and plays.
        playable().play();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(audio, get(MediaPlaybackManager.class).getFocusContent());
        assertEquals(IPlayable.PlayState.PLAYING, playable().getPlayState());
        // After a reset, the next play is heard from a newly prepared player.
        final MediaPlayer[] created = new MediaPlayer[1];
        // The listener captures the next MediaPlayer constructed. If reset and play did not create
        // one, created[0] stays null and the last assertion throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        playable().reset();
        playable().play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, created[0].isPlaying());
    }

    @Test
    public void autoStartRunsWithAndWithoutDelayAndTheFolioActivityPauseCancelsIt() throws Exception {
        // With no delay, onInView and onFocus start playback. Starting finishes asynchronously, so
        // the test waits for PLAYING.
        final AudioOverlayView now = audio(true, 0);
        now.getLifecycleDelegate().onInView();
        now.getLifecycleDelegate().onFocus();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return get(MediaPlaybackManager.class).getFocusContent() != null
                        && playable().getPlayState() == IPlayable.PlayState.PLAYING;
            }
        });

        // With delay 100, the test waits until the focus content belongs to an overlay other than
        // now's, which shows the delayed start ran.
        AudioOverlayView delayed = audio(true, 100);
        delayed.getLifecycleDelegate().onInView();
        delayed.getLifecycleDelegate().onFocus();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((AudioPlayable) get(MediaPlaybackManager.class).getFocusContent()).getAudioOverlay() != now.getData();
            }
        });

        // The FolioActivity is built without setup; it only serves as the argument to
        // onActivityPaused.
        FolioActivity folioActivity = Robolectric.buildActivity(FolioActivity.class).get();
        AudioOverlayView cancelled = audio(true, 500);
        cancelled.getLifecycleDelegate().onExitFar();
        cancelled.getLifecycleDelegate().onInView();
        cancelled.getLifecycleDelegate().onFocus();
        Object before = get(MediaPlaybackManager.class).getFocusContent();
        get(ActivityLifecycleService.class).onActivityPaused(folioActivity);
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, get(MediaPlaybackManager.class).getFocusContent());
        // The pause also pauses the playing audio, which does not continue in the background.
        assertEquals(IPlayable.PlayState.PAUSED, playable().getPlayState());
    }
}
