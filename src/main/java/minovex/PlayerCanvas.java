/*
 * Plays one audio file at a time on a full-screen canvas and steps through a playlist of paths.
 * open builds the canvas, shows it and calls startPlayer. startPlayer either hands Manager a file
 * URL or, when MinoVex.mp3Supported is false, opens the file through FileEntry and passes the
 * stream with a MIME type from mimeFrom. Next, previous and restart all call releasePlayer and
 * then startPlayer, so the old player and stream are closed and volume and mute are kept in static
 * fields for the new player. A timer and playerUpdate trigger repaints, paint reads the player
 * state on each call, and returnToList tears everything down.
 */
package minovex;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.zalvafen.FileEntry;

/**
 * Full-screen media player with playback state, position, volume and clock.
 */

public final class PlayerCanvas extends Canvas implements PlayerListener 
{
  private Display     display;
  private Displayable listScreen;
  private Player      player     = null;
  private Timer       timer;
  private String      path;
  /**
   * Taken from the player after prefetch and null before that and after release; paint uses null
   * to hide the mute icon and the volume line.
   */
  private VolumeControl volume;
  // The file's stream on the stream path; the player reads it until it is released.
  private InputStream stream = null;
  
  // Playlist for next / previous
  public  Vector      playlist = null;
  public  int         index    = -1; 
  
  // Remember last volume and mute settings across open/closes.
  private static int volMem = -1;
  
  // When a clip ends it automatically advances to the next file 
  // in the playlist
  public static boolean autoAdvance = true;
  
  /**
   * Mute state of the last released player, applied to the next one together with volMem; being
   * static, both outlast a single canvas.
   */
  private static boolean muteMem   = false;
  
  PlayerCanvas() 
  {
    setFullScreenMode(true);
    
    // Repaint timer
    timer = new Timer();
    timer.scheduleAtFixedRate(new RepaintTask(this),1000,1000);
  }
  
  /**
   * Every player event repaints, and only END_OF_MEDIA with autoAdvance set goes on through the
   * same branch as the next-file key.
   */
  public final void playerUpdate(Player p, String s,Object obj) 
  {
    repaint();
    // End of stream, play next file if enabled
    if (s == PlayerListener.END_OF_MEDIA && autoAdvance) 
    {
      // Simulate the next-file key
      keyReleased(-5);
    }
  }
  
  public final void paint(Graphics g)
  {
    // White background
    g.setColor(255,255,255);
    g.fillRect(0,0,getWidth(),getHeight());
    
    // Blue area below the button row
    g.setColor(64,128,255);
    // Fills from y 44 downward; the text rows start at y 48, each one font height below the last.
    g.fillRect(0,44,getWidth(),getHeight());
    
    // Left button image
    g.drawImage(Resources.leftImage,8,8,0);
    
    // Mute indicator
    if (volume != null)
    {
      if (volume.isMuted() == false)
        g.drawImage(Resources.soundOnImage,((getWidth() - Resources.soundOnImage.getWidth()) / 2),12,0);
      else
        g.drawImage(Resources.mutedImage,((getWidth() - Resources.mutedImage.getWidth()) / 2),12,0);
    }
    
    g.drawImage(Resources.rightImage,getWidth() - Resources.rightImage.getWidth() - 8,8,0);
    
    g.setColor(255,255,0);
    
    String fileName = path;
    int slash = fileName.lastIndexOf('/');
    if (slash != -1)
      fileName = fileName.substring(slash+1,fileName.length());
      
    g.drawString(fileName,8,48,0);
    
    String playerState = "Closed";
    if (player != null)
    {
      switch (player.getState())
      {
        case Player.UNREALIZED:
          playerState = "Waiting";
          break;
        case Player.REALIZED:
          playerState = "Load";
          break;
        case Player.PREFETCHED:
          playerState = "Loaded";
          break;
        case Player.STARTED:
          playerState = "Play";
          break;
      }
    
      g.drawString(playerState,8,g.getFont().getHeight() + 48,0);
    
      long secPos = 0;
      if ((fileName.toUpperCase().endsWith(".MP3")) && (player.getState() == Player.STARTED))
      {
        // Times are in microseconds: a duration of 245,000,000 gives sec 245, so durMin 4 and
        // durSec 5, drawn as "04:05".
        long sec = (player.getDuration() / 1000000);
        long pos = (player.getMediaTime() / 1000000);
        long durMin = (sec / 60);
        long durSec = (sec - (durMin * 60));
        long posMin = (pos / 60);
        long posSec = (pos - (posMin * 60));
        g.drawString("" + (posMin<10?"0"+posMin:""+posMin) + ":" + (posSec<10?"0"+posSec:""+posSec) + " / " +
                     (durMin<10?"0"+durMin:""+durMin) + ":" + (durSec<10?"0"+durSec:""+durSec),8,(g.getFont().getHeight() * 2) + 48,0);
      }
      else if (player.getState() == Player.STARTED)
      {
        // Percent of the duration played; 0 while the duration is unknown.
        long dur = player.getDuration();
        // For example, 30,000,000 of 120,000,000 microseconds played gives 25; the clamp below
        // keeps overruns at 100.
        long pt = (dur > 0) ? (player.getMediaTime() * 100 / dur) : 0;
        
        if (pt > 100)
          pt = 100;
        
        g.drawString("" + pt + "%",8,(g.getFont().getHeight() * 2) + 48,0);
      }
      
      if (volume != null)
      {
        int volLevel = volume.getLevel();
        g.drawString("Volume: " + volLevel + "%",8,(g.getFont().getHeight() * 3) + 48,0);
      }
    }
    
    // Time at bottom
    Calendar cal = Calendar.getInstance();
    String time = formatTwoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + formatTwoDigits(cal.get(Calendar.MINUTE));
    int w = g.getFont().stringWidth(time);
      
    g.setColor(255,255,0);
    g.drawString(time,(getWidth() - w) / 2,getHeight() - g.getFont().getHeight(),0);
  }
  
  private static String formatTwoDigits(int aVal) 
  {
    if (aVal < 10)
      return "0" + aVal;
    else
      return "" + aVal;
  }  

  protected final void keyReleased(int keyCode)
  {
    // Key 0: back to the file list
    if (keyCode == '0')
    {
      returnToList();
      return;
    }
    
    // Back to the file list
    if (keyCode == -21)
    {
      returnToList();
      return;
    }
    
    // Restart the current file
    if (keyCode == -22)
    {
      // Releasing first closes the old player and stream and saves volume and mute before the same
      // path is opened again.
      releasePlayer();
      startPlayer();
      return;
    }

    // Every other key needs a player.
    if (player == null)
      return;

    // *: volume down
    if ((player.getState() == Player.STARTED) && (keyCode == KEY_STAR)) 
    {
      // Any volume step clears mute first; VolumeControl clamps levels to 0..100, so a step down
      // from 5 ends at 0.
      volume.setMute(false);
      volume.setLevel(volume.getLevel() - 10);
      return;
    }
    
    // #: volume up
    if ((player.getState() == Player.STARTED) && (keyCode == KEY_POUND)) 
    {
      volume.setMute(false);
      volume.setLevel(volume.getLevel() + 10);
      return;
    }
      
    // 2: toggle mute
    if ((player.getState() == Player.STARTED) && (keyCode == KEY_NUM2))  
    {
      volume.setMute(!volume.isMuted());
      return;  
    }
    
    // Start playback
    if (keyCode == -1) 
    {
      // Only acts from PREFETCHED, which is the state a stopped player returns to, so this resumes
      // after the stop key.
      if (player.getState() == Player.PREFETCHED)  
      {
        try 
        {
          player.start();
        } catch (MediaException e) 
          {
          }
      }
    } 
    // Stop playback
    else if (keyCode == -6) 
    {
      if (player.getState() == Player.STARTED) 
      {
        try 
        {
          player.stop();
        } catch (MediaException e) 
          {
          }
      }
    } 
    // Next file
    else if (keyCode == -5) 
    {
      if (playlist.size() == 0)
        return;
        
      index++;
        
      // Wraps to the start: with three entries and index 2, index becomes 3 and is reset to 0.
      if (index > (playlist.size() - 1))
        index = 0;
        
      releasePlayer();
      path = "" + playlist.elementAt(index);
      startPlayer();
    } 
    // Previous file
    else if (keyCode == -2) 
    {
      if (playlist.size() == 0)
        return;
        
      index--;
        
      // Wraps to the end: from index 0 with three entries, index goes to -1 and then to 2.
      if (index < 0)
        index = playlist.size() - 1;
        
      releasePlayer();
      path = "" + playlist.elementAt(index);
      startPlayer();
    }  
    else if (keyCode == '6') 
    {  
      // Skip forward by one tenth of the duration
      if (player.getState() != Player.STARTED)
        return;
              
      try 
      {
        long mt = player.getMediaTime(); 
        long dur = player.getDuration();
        if ((mt != -1) && (dur != -1))
        {
          // At 30 s of a 120 s clip the target is 42 s; it is applied only while it stays below
          // the duration minus one, so a skip never lands on the end.
          long fw10 = mt + (dur / 10);
          if (fw10 < dur - 1)
            player.setMediaTime(fw10);  
        }
      } catch (Exception e) 
        {
        }
    }
    else if (keyCode == '4')  
    {   
      if (player.getState() != Player.STARTED)
        return;
          
      try 
      {
        // Skip back by one tenth of the duration
        long mt = player.getMediaTime(); 
        long dur = player.getDuration();
        if ((mt != -1) && (dur != -1))
        {
          // At 5 s of a 120 s clip the target is -7 s and is not applied; only positive targets
          // are set.
          long bk10 = mt - (dur / 10);
          if (bk10 > 0)
            player.setMediaTime(bk10);  
        }
      } catch (Exception e) 
        {
        }
    }
    else if (keyCode == '5') 
    {
      // Alternates between a backlight flash of 3,000,000 ms and a short one of 1000 ms; since
      // backlight starts true, the first press picks the short one.
      backlight = !backlight;
      
      if (backlight == true)
        display.flashBacklight(3000000);
      else
        display.flashBacklight(1000);
    }
  }

  private boolean backlight         = true;

  public static  PlayerCanvas   open(Display display,Displayable listScreen,String path)
  {
    PlayerCanvas pc = new PlayerCanvas();
    pc.display    = display;
    pc.listScreen = listScreen;
    pc.path       = path; 
  
    display.setCurrent(pc);
    pc.startPlayer();
    
    // Set after playback starts, so index is 0 whichever entry the path is; the first next key
    // then plays element 1 when the list has more than one entry.
    pc.index      = 0;
    return pc;
  }

  private void returnToList()
  {
    releasePlayer();
  
    timer.cancel();
    timer = null;
    
    // Select the current file in the list
    List l = (List)listScreen;
    // listScreen is cast to a List; the first entry whose text equals the file name is selected,
    // and if none matches the selection stays as it was.
    String name = Resources.getFileName(path);
    for (int i = 0; i < l.size(); i++)
    {
      if (l.getString(i).equals(name)) 
      {
        l.setSelectedIndex(i,true);
        break;
      }
    }  

    // Start backlight when leaving
    backlight = true;
    display.flashBacklight(3000000);
     
    display.setCurrent(listScreen);  
  }

  private void startPlayer()
  {
    player = null;
    volume = null;
    System.gc();
    
    // With mp3Supported the URL is "file:/" followed by the path; otherwise the file is streamed
    // through FileEntry.
    if (MinoVex.mp3Supported == true)
    {  
      try 
      {
        player = Manager.createPlayer("file:/" + path);
        player.realize();
        player.prefetch();
        // The saved level is applied only when one exists (volMem not -1); the mute state is
        // applied every time.
        volume = (VolumeControl)player.getControl("VolumeControl");
        if (volMem != -1)
          volume.setLevel(volMem);
        volume.setMute(muteMem);
        player.addPlayerListener(this);
        player.start();
      } catch (Exception e) 
        {
          // Playback errors are ignored
        }
    } 
    else
      startFromStream();
  }

  private void startFromStream()
  {
    try 
    {
      FileEntry           fe = new FileEntry(path);
      stream = fe.openInputStream();
      // The content type comes from the extension, for example audio/mpeg for .mp3; an
      // unrecognised extension gives an empty type.
      player = Manager.createPlayer(stream,mimeFrom(path)); 
      player.realize();
      player.prefetch();
      volume = (VolumeControl) player.getControl("VolumeControl");
      if (volMem != -1)
        volume.setLevel(volMem);
      volume.setMute(muteMem);
      player.addPlayerListener(this);
      player.start();
    } catch (Exception e) 
      {
        // Playback errors are ignored
      }
  }
  
  /**
   * Volume and mute are saved before the control is dropped, then the player is stopped,
   * deallocated and closed, each in its own try so one failure does not skip the rest.
   */
  private void releasePlayer()
  {
    if (volume != null)
    {
      try 
      {
        muteMem = volume.isMuted();
        volMem  = volume.getLevel();
      } catch (Exception e) 
        {
          volMem = -1;
        }
        
      volume = null;
    }

    if (player != null)
    {
      try 
      {
        player.stop();
      } catch (Exception e) {}
      
      try 
      {
        player.deallocate();
      } catch (Exception e) {}
        
      try 
      {
        player.close();
      } catch (Exception e) {}
        
      player = null;
    }

    // The stream is closed only now, when its player is gone, and also after a failed start.
    try 
    {
      if (stream != null)
        stream.close();
    } catch (Exception e) {}
    stream = null;
  }
  
  private static String mimeFrom(String fileName)
  {
    String mimeType = "";
    // Trimmed and upper-cased first, so "Song.Mp3 " still matches .MP3.
    fileName = fileName.trim().toUpperCase();
    
    if (fileName.endsWith(".WAV"))
      mimeType = "audio/x-wav";
    else if (fileName.endsWith(".MP3"))
      mimeType = "audio/mpeg";
    else if (fileName.endsWith(".MID"))
      mimeType = "audio/midi";
    else if (fileName.endsWith(".MIDI"))
      mimeType = "audio/midi";
    else if (fileName.endsWith(".AMR"))
      mimeType = "audio/amr";
    else if (fileName.endsWith(".IMY"))
      mimeType = "audio/imy";

    return mimeType;
  }
}
