/*
 * Plays one of eight preloaded sounds at a time, and a new sound interrupts the current one only
 * if its priority is higher. The constructor realizes all players at the stored volume. play stops
 * every player before switching sounds, and currentSound remembers which sound was last started.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	/**
	 * Path and MIME type pairs; sound i uses entries 2i and 2i + 1.
	 */
	static String[] soundFiles = { 
		"/explosion.wav", "audio/x-wav",
		"/alarm.MID", "audio/midi",
		"/bogen.wav", "audio/x-wav", 
		"/gewehr.wav", "audio/x-wav",
		"/mg.wav", "audio/x-wav",
		"/mission_complete.MID", "audio/midi", 
		"/mission_failed.MID", "audio/midi",
		"/rambo_thema.MID", "audio/midi"  
	};

	private boolean ready = false;
	private int currentSound = -1;
	private Player players[];
	private int[] priorities;

	public SoundPlayer(Operation midlet) {
		int vol = SettingsStore.getVolume();
		this.ready = true;
		try {
			this.players = new Player[8];
			this.priorities = new int[8];
			for (int i = 0; i < 8; i++) {
				players[i] = Manager.createPlayer(getClass()
						.getResourceAsStream(soundFiles[(i * 2)]),
						soundFiles[(i * 2 + 1)]);
				this.players[i].realize();
				VolumeControl vc = (VolumeControl) ((Controllable) players[i])
						.getControl("VolumeControl");
				vc.setLevel(vol);
			}
			priorities[4] = 3; // mg.wav
			priorities[3] = 2; // gewehr.wav
			priorities[2] = 3; // bogen.wav
			priorities[1] = 4; // alarm.MID
			priorities[0] = 4; // explosion.wav
			priorities[7] = 1; // rambo_thema.MID
			priorities[5] = 5; // mission_complete.MID
			priorities[6] = 5; // mission_failed.MID
		} catch (Exception e) {
			// After any failure here, play does nothing.
			ready = false;
		}
	}

	public final void play(int sound) {
		if (!SettingsStore.isSoundOn())
			return;
		if (ready) {
			try {
				int i = findPlayingPlayer();
				// Example: with gewehr (3, priority 2) playing, a request for explosion (0,
				// priority 4) passes because 2 < 4, so all players stop and explosion starts. The
				// reverse request is dropped, and so is one of equal priority. Repeating the
				// current sound calls start again without stopping anything. An index outside 0-7
				// throws, and the catch drops the request.
				if (i == -1 || sound == currentSound) {
					if (sound != currentSound) {
						stopPlayers();
						players[sound].prefetch();
						currentSound = sound;
					}
					players[sound].start();
				} else if (priorities[i] < (priorities[sound])) {
					if (sound != currentSound) {
						stopPlayers();
						players[sound].prefetch();
						currentSound = sound;
					}
					players[sound].start();
				}
			} catch (Exception e) {

			}
		}
	}

	public final void stop() {
		stopPlayers();
	}

	/**
	 * Returns the index of a player that is currently playing, or -1.
	 */
	private final int findPlayingPlayer() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && players[i].getState() == Player.STARTED)
				return i;
		}
		return -1;
	}

	private final void stopPlayers() {
		for (int i = 0; i < players.length; i++) {
			try {
				players[i].stop();
				players[i].deallocate();
			} catch (Exception e) {
			}
		}
		currentSound = -1;

	}

	public final void setVolume(int level) {
		// Clamped to the 0-100 range of VolumeControl.
		if (level < 0)
			level = 0;
		if (level > 100)
			level = 100;
		for (int i = 0; i < players.length; i++) {
			if (players[i] == null)
				continue;
			VolumeControl vc = (VolumeControl) ((Controllable) players[i])
					.getControl("VolumeControl");
			vc.setLevel(level);
		}
	}

}
