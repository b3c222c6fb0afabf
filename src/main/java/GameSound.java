/*
 * Plays MIDI resources through one shared Player, chosen by index into trackFiles. playBgm closes
 * the previous player, creates and realizes a new one, then playTrackSound prefetches and starts
 * it with a loop count. releasePlayer stops, deallocates and closes it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameSound {
   private static Player player;
   private static int currentTrack;
   /**
    * Index 12, the title tune, is what moreGame restarts as background music.
    */
   private static String[] trackFiles = new String[]{
    "SE_cursor_move.mid",
    "SE_define.mid",
    "SP_allclear.mid",
    "SP_game_over.mid",
    "SP_next_round.mid",
    "SP_SE_blackhall.mid",
    "SP_SE_bomb.mid",
    "SP_SE_contact.mid",
    "SP_SE_goalhall.mid",
    "SP_SE_kick.mid",
    "SP_SE_turn.mid",
    "SP_SE_walkR.mid",
    "SP_title.mid",
  };
   /**
    * -1 means no track requested; it is reset when a player cannot be created.
    */
   public static int oldBGM = -1;

   static void playBgm(int bgm, int loops) {
      // On the first call oldBGM is -1, so for any track index the first test fails and player is
      // not read while still null.
      if (oldBGM == bgm && player.getState() == Player.STARTED) return;
      oldBGM = bgm;
      if (player != null && player.getState() != Player.CLOSED) {
         // надо откл все треки перед играть новый трек
         player.close();
        }
      // A player that cannot be created leaves the track unplayed, and the next call tries again.
      try {
         // The name is taken from the resource root, e.g. index 12 opens "/SP_title.mid".
         player = Manager.createPlayer("".getClass().getResourceAsStream("/" + trackFiles[bgm]), "audio/midi");
        }
      catch (Exception ex) {
         oldBGM = -1;
         return;
        }
      try {
         player.realize();
        }
      catch (Exception ex) {
        }
      playTrackSound(bgm, loops);
     }

   static void releasePlayer() {
      try {
         if (player == null) return;
         if (player.getState() == Player.STARTED) {
            player.stop();
           }
         if (player.getState() == Player.PREFETCHED) {
            player.deallocate();
           }
         // Repeats close until the player reports CLOSED.
         while (player.getState() != Player.CLOSED) {
            player.close();
           }
        }
      catch (Exception ex) {
        }
     }

   public static final void playTrackSound(int track, int loops) {
      if (track != currentTrack) {
         stopTrackSound(currentTrack);
         try {
            player.prefetch();
           }
         catch (Exception ex) {
           }
        }
      // Starts again while the player does not report STARTED; a start that fails gives up.
      while (player.getState() != Player.STARTED) {
         try {
            player.setLoopCount(loops);
            player.prefetch();
            player.start();
            currentTrack = track;
           }
         catch (Exception ex) {
            break;
           }
        }
     }

   public static final void stopTrackSound(int track) {
     }
}
