/*
 * Resolves a name to a file by searching an ordered list of store directories, and falls back to
 * downloading it into the first writable store when it is not found and remote use is enabled.
 * getFile locks on the name string object and then on the manager before fetching. getRemoteFile
 * passes the name to the downloader, URI-encoded when encodeFilename is set, and keeps the output
 * only if it is non-empty and the download reported success. Subclasses change on-disk names
 * through getSaveFileName and getLegacySaveFileName, and a file found under the legacy name is
 * renamed to the current one.
 */
package au.com.bravarel.cellar.files;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import au.com.bravarel.cellar.util.CL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileManager {
  /**
   * @param mangledName
   * @return {@code null} if an associated remote file can not be obtained
   * @see #getRemoteFile(String, File)
   */
  protected File getRemoteFile(String mangledName) {
    return getRemoteFile(mangledName, getNewLocalFile(mangledName));
  }

  /**
   * @param mangledName
   * @param out
   * @return {@code null} if unable to obtain a remote file
   */
  protected final File getRemoteFile(String mangledName, File out) {
    boolean success = false;
    if (out != null) {
      try {
        boolean downloaded =
            downloader.downloadFile(encodeFilename ? Uri.encode(mangledName) : mangledName, out);
        // An empty output counts as a failure even when the downloader reports success, and it is
        // deleted so getLocalFile does not find it later.
        if (out.length() == 0) {
          out.delete();
        } else {
          success = downloaded;
        }
      } catch (Exception e) {
        // A partly written output is removed after any exception, so it cannot later be returned
        // as a local file.
        if(out.exists()) out.delete();
      }
    }
    return success ? out : null;
  }
  
  private boolean useRemote = true;
  private final Collection<File> stores;
  protected boolean encodeFilename = false;
  protected final Downloader downloader;

  /**
   * @param downloader Manager to handle background downloading
   * @param bottomStore First store to search and write to
   * @param stores Further stores, searched in the given order
   */
  public FileManager(Downloader downloader, File bottomStore, File... stores) {
    this.downloader = downloader;
    this.stores = new ArrayList<File>(stores.length + 1);
    addStore(bottomStore);
    for (File f : stores)
      addStore(f);
    // addStore skips null and unreadable stores, so this throws only when every given directory
    // was rejected.
    if(this.stores.size() == 0)
      throw new IllegalArgumentException("No valid directories given");
  }
  
  private boolean addStore(File store) {
    if(store == null) {
      return false;
    } else if(store.exists() && (!store.isDirectory() || !store.canRead())) {
      Log.w(CL.getLogTag(), store.getAbsolutePath() + " is not a readable directory");
      return false;
    } else {
      store.mkdirs();
      this.stores.add(store);
      return true;
    }
  }
  
  public void checkExisting() {
    Thread thr = new Thread(new Runnable() {
      @Override
      public void run() {
        downloader.checkExisting();
      }
    });
    // The check runs on its own thread, so this method returns at once.
    thr.setPriority(Thread.MAX_PRIORITY);
    thr.start();
  }
  
  public void close() {
    downloader.close();
  }

  public boolean deleteFile(String mangled_name) {
    synchronized(mangled_name) {
      File f = getLocalFile(mangled_name);
      return f == null ? false : f.delete();
    }
  }
  
  public Drawable getDrawable(String mangled_name) {
    try {
      return Drawable.createFromPath(getFile(mangled_name).getCanonicalPath());
    } catch(Exception e) {
      return null;
    }
  }
  
  public File getFile(String mangled_name) {
    synchronized(mangled_name) {
      File ret = getLocalFile(mangled_name);
      if(ret == null)
        synchronized(this) {
          if(useRemote) {
            // Not local, download it
            ret = getRemoteFile(mangled_name);
          }
        }
      return ret;
    }
  }
  
  protected String getLegacySaveFileName(String filename) {
    return null;
  }

  public File getLocalFile(String mangledName) {
    File ret;
    final String saveName = getSaveFileName(mangledName);
    for(File store : stores) {
      ret = new File(store, saveName);
      // Stores are checked in order and the first readable non-empty match wins; a zero-length
      // file is deleted and the search continues.
      if(ret.exists() && ret.canRead()) {
        if(ret.length() > 0) return ret;
        ret.delete();
      } else {
        // check for a file saved under the legacy name
        final String filename = getLegacySaveFileName(saveName);
        if(filename != null) {
          File other = new File(store, filename);
          // Found the legacy file here, rename it to the current name
          if(other.exists() && other.canWrite()) {
            other.renameTo(ret);
            return ret;
          }
        }
      }
    }
    return null;
  }

  protected File getNewLocalFile(String mangledName) {
    File storeDir = null;
    // Find first writable store
    for(File store : stores) {
      if(store.canWrite()) {
        storeDir = store;
        break;
      }
    }
    if(storeDir == null) throw new RuntimeException("No writable directories");
    File ret = new File(storeDir, getSaveFileName(mangledName));
    File parentDir = ret.getParentFile();
    // A save name with separators, such as "a/b", places the file in a subdirectory of the store,
    // which is created here.
    if(parentDir != storeDir) {
      // Ensure directory structure exists
      parentDir.mkdirs();
    }
    try {
      // createNewFile returns false when the file already exists, so null is returned rather than
      // reusing an existing file.
      if(!parentDir.exists() || !parentDir.isDirectory() || !ret.createNewFile()) ret = null;
    } catch(IOException e) {
      ret = null;
    }
    return ret;
  }

  /**
   * Identity by default; subclasses override this to map names to on-disk names.
   */
  protected String getSaveFileName(String mangledName) {
    return mangledName;
  }

  protected boolean getUseRemote() {
    return useRemote;
  }
  
  public synchronized void setUseRemote(boolean newVal) {
    this.useRemote = newVal;
  }
}
