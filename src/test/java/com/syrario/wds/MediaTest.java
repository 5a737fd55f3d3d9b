/*
 * Plays songs, sounds and movies through the activity's JavaCallback methods and inspects the
 * players it keeps in private fields, read by reflection, with Robolectric's shadows of
 * MediaPlayer and SoundPool. media() writes a small file and registers it with ShadowMediaPlayer,
 * so players given that descriptor prepare and play for one simulated second. Advancing the main
 * looper's clock then moves playback on. startMovie fires surfaceCreated on the video view as the
 * device would, then waits until the player runs.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.launch;
import static com.syrario.wds.ScreensTest.awaitUi;
import static com.syrario.wds.ScreensTest.idle;
import static com.syrario.wds.ScreensTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wdsgame.world.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Songs, sounds and video, as the device's media (Robolectric's) plays them. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A media file of 64 bytes that the device's player knows, lasting one second. */
    FileDescriptor media(String name) throws IOException {
        // The 64 zero bytes are not real media; the player accepts them because the registration
        // below matches this descriptor, offset 0 and length 64.
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[64]);
        FileDescriptor fd = new FileInputStream(file).getFD();
        // A duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd, 0, 64), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return fd;
    }

    static MediaPlayer player(MainGameActivity activity, String field) {
        // Reads the activity's private player field by name; null when none is kept.
        return ReflectionHelpers.getField(activity, field);
    }

    @Test
    public void aNewSongFadesInAfterTheCurrentOne() throws Exception {
        MainGameActivity activity = launch();
        FileDescriptor first = media("first");
        FileDescriptor second = media("second");
        // Offset 0 and length 64 match the registration in media(), which lets the player prepare.
        activity.JavaCallback_PlaySong(first, 0, 64, "first");
        idle();
        MediaPlayer playing = player(activity, "songPlayer");
        assertTrue(playing.isPlaying());

        activity.JavaCallback_PlaySong(second, 0, 64, "second");
        idle();
        // A second song while one plays is held here, prepared but silent, until the fade ends.
        MediaPlayer pending = player(activity, "pendingSongPlayer");
        assertNotNull(pending);
        assertFalse(pending.isPlaying());
        activity.JavaCallback_UpdateSongPlayer(0.6f);
        idle();
        // One update of 0.6 lowers the current song's volume from 1 to 0.4.
        assertEquals(0.4f, shadowOf(playing).getLeftVolume(), 1e-6);
        activity.JavaCallback_UpdateSongPlayer(0.6f);
        activity.JavaCallback_UpdateSongPlayer(0.6f);
        idle();
        // After three updates the pending player has taken the current one's place and started,
        // and the pending slot is empty.
        assertSame(pending, player(activity, "songPlayer"));
        assertTrue(pending.isPlaying());
        assertNull(player(activity, "pendingSongPlayer"));

        activity.JavaCallback_StopSong();
        idle();
        assertNull(player(activity, "songPlayer"));
    }

    @Test
    public void aSongWithoutLengthOrDescriptorPlaysNothing() throws Exception {
        MainGameActivity activity = launch();
        // A length of 0 and a null descriptor are both turned away without a player.
        activity.JavaCallback_PlaySong(media("song"), 0, 0, "song");
        activity.JavaCallback_PlaySong(null, 0, 64, "song");
        idle();
        assertNull(player(activity, "songPlayer"));
    }

    @Test
    public void soundsPlayThroughTheSoundPool() {
        MainGameActivity activity = launch();
        SoundPool pool = ReflectionHelpers.getField(activity, "GSoundPool");
        int sound = activity.JavaCallback_LoadSoundFile("/sounds/hit.ogg");
        assertTrue(sound > 0);
        int stream = activity.JavaCallback_PlaySound(sound, true);
        assertTrue(shadowOf(pool).wasPathPlayed("/sounds/hit.ogg"));
        // Loop true reaches SoundPool as -1, its value for endless looping.
        assertEquals(-1, shadowOf(pool).getPathPlaybacks("/sounds/hit.ogg").get(0).loop);
        activity.JavaCallback_SetVolume(stream, 0.5f);
        activity.JavaCallback_StopSound(stream);
        // Volume, stop and unload are called with the stream and sound ids; no result is checked.
        activity.JavaCallback_UnloadSoundID(sound);
    }

    static SurfaceView videoView(MainGameActivity activity) {
        for (SurfaceView view : views(activity.findViewById(android.R.id.content), SurfaceView.class)) {
            // The GPU view is the content view's direct child, so the SurfaceView inside a
            // RelativeLayout is the video's; null when no video shows.
            if (view.getParent() instanceof RelativeLayout) {
                return view;
            }
        }
        return null;
    }

    /** Starts a movie of one second and gives its surface, as the device does; waits until it plays. */
    MediaPlayer startMovie(MainGameActivity activity, boolean loop) throws Exception {
        activity.JavaCallback_StartVideo(media("movie" + loop), 0, 64, loop, true);
        // True as soon as the call returns, before any surface exists.
        assertTrue(activity.JavaCallback_IsVideoPlaying());
        idle();
        SurfaceView view = videoView(activity);
        SurfaceHolder holder = view.getHolder();
        // Robolectric creates no real surface, so the callbacks are run by hand, over a copy of
        // their list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        awaitUi(() -> player(activity, "mediaPlayer") != null && player(activity, "mediaPlayer").isPlaying());
        return player(activity, "mediaPlayer");
    }

    @Test
    public void aLoopingMovieRestartsAndOtherMoviesEndWithMovieFinished() throws Exception {
        MainGameActivity activity = launch();
        MediaPlayer looping = startMovie(activity, true);
        ShadowLog.reset();
        // 2.5 s is longer than the 1 s movie, so a looping movie must have restarted to still be
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(looping.isPlaying());
        assertTrue(activity.JavaCallback_IsVideoPlaying());
        assertFalse(engineCalls().contains("NativeCallback_MovieFinished"));

        startMovie(activity, false);
        ShadowLog.reset();
        // 1.1 s passes the 1 s end, so a movie without loop finishes: the engine hears
        // MovieFinished and the video view and text views go away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(engineCalls().contains("NativeCallback_MovieFinished"));
        assertFalse(activity.JavaCallback_IsVideoPlaying());
        assertNull(videoView(activity));
        assertTrue(views(activity.findViewById(android.R.id.content), TextView.class).isEmpty());
    }

    @Test
    public void aPauseEndsAPlayingMovie() throws Exception {
        ActivityController<? extends MainGameActivity> game = launch(null);
        startMovie(game.get(), false);
        ShadowLog.reset();
        game.pause();
        // Pausing the activity ends the movie as if it had run out.
        idle();
        assertTrue(engineCalls().contains("NativeCallback_MovieFinished"));
        assertNull(player(game.get(), "mediaPlayer"));
        assertNull(videoView(game.get()));
    }

    @Test
    public void aStillImageShowsWithoutAVideoSurfaceAndTakesTheOverlay() throws Exception {
        MainGameActivity activity = launch();
        // The image sits at an offset inside a packed file.
        byte[] png = Files.readAllBytes(new File("res/drawable/splash.png").toPath());
        File packed = folder.newFile();
        Files.write(packed.toPath(), new byte[100]);
        Files.write(packed.toPath(), png, java.nio.file.StandardOpenOption.APPEND);
        FileDescriptor image = new FileInputStream(packed).getFD();
        // Added before the image starts, and still shown once it does.
        activity.JavaCallback_VideoAddTextOverlay("Go!", 0.1f, 0.5f, 1f, 1.5f, false);
        activity.JavaCallback_StartVideo(image, 100, png.length, false, false);
        idle();
        assertNull(videoView(activity));
        List<ImageView> images = views(activity.findViewById(android.R.id.content), ImageView.class);
        assertEquals(64, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getWidth());
        TextView overlay = activity.findViewById(R.id.overlay_text);
        assertEquals("Go!", overlay.getText().toString());

        activity.JavaCallback_VideoAddTextOverlay("Now", 0.1f, 0.5f, 1f, 1.5f, false);
        idle();
        // 32 and 235 match 0.1 of 320 and 0.5 of 470, the GPU view size seen in LifecycleTest.
        assertEquals(32, overlay.getPaddingLeft());
        assertEquals(235, overlay.getPaddingTop());
        assertEquals(30f, overlay.getTextSize(), 0);
        assertEquals("Now", overlay.getText().toString());
        activity.JavaCallback_VideoRemoveTextOverlay();
        idle();
        // Removing the overlay blanks its text but keeps the view until the video stops.
        assertEquals("", overlay.getText().toString());
        activity.JavaCallback_StopVideo();
        idle();
        assertNull(activity.findViewById(R.id.overlay_text));
    }
}
