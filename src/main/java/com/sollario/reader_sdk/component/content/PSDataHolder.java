/*
 * Keeps a process-wide, in-memory map from string ids to objects, reached through one instance
 * that is created lazily. Entries stay until they are removed or until emptyTheVaults swaps in a
 * new map. Each method catches any throwable and reports it through ReaderManager.reportError.
 */
package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.util.HashMap;

public class PSDataHolder
{
  /**
   * Created on the first getInstance call and returned by every later call.
   */
  private static PSDataHolder psDataHolder;
  private static final String TAG = PSDataHolder.class.getSimpleName();
  private HashMap<String, Object> mDataBase;
  
  public PSDataHolder()
  {
    try
    {
      this.mDataBase = new HashMap<>();
      return;
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
  }
  
  public static PSDataHolder getInstance()
  {
    if (psDataHolder == null) {
      psDataHolder = new PSDataHolder();
    }
    return psDataHolder;
  }
  
  /**
   * Returns null both for a missing key and for a key stored with a null value.
   */
  public Object getData(String key)
  {
    try
    {
      if (this.mDataBase.containsKey(key))
      {
        return this.mDataBase.get(key);
      }
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
    return null;
  }
  
  public void removeData(String key)
  {
    try
    {
      if (this.mDataBase.containsKey(key)) {
        this.mDataBase.remove(key);
      }
      return;
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
  }
  
  public void saveData(String key, Object object)
  {
    try
    {
      // Removing first gives the same end state as put alone, because the new value replaces any
      // old one under the key.
      if (this.mDataBase.containsKey(key)) {
        this.mDataBase.remove(key);
      }
      this.mDataBase.put(key, object);
      return;
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
  }
  
  /**
   * Swaps in a fresh map rather than clearing the old one, so every earlier entry is dropped at
   * once.
   */
  public void emptyTheVaults()
  {
    try
    {
      this.mDataBase = new HashMap<>();
      return;
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
  }
}
