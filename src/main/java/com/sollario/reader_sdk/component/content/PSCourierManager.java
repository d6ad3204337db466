/*
 * Passes objects between Android components by saving each one in the shared PSDataHolder under an
 * id and putting only that id string into a Bundle or an Intent extra. The receiving side reads
 * the id back, fetches the object and removes it, so each hand-off can be collected once. The
 * shorter overloads use the key "arg_courier_id" on both sides. Every method catches any throwable
 * and reports it through ReaderManager.reportError instead of throwing, so callers see a silent
 * no-op or a null result.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class PSCourierManager
  implements ICourierManager
{
  /**
   * Used as the source of every ContentException this class reports.
   */
  private static final String TAG = "PS_" + PSCourierManager.class.getSimpleName();
  private final Application mApplication;
  
  /**
   * Building a manager empties the holder, so objects saved earlier and not yet collected are
   * dropped.
   */
  public PSCourierManager(Application application)
  {
    this.mApplication = application;
    try
    {
      PSDataHolder.getInstance().emptyTheVaults();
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
   * Uses the same default key as obtainObjectFromBundle(Bundle), so both sides pair up without
   * naming a key.
   */
  @Override
  public void passObjectViaBundle(Bundle bundle, Object object, String id)
  {
    try
    {
      passObjectViaBundle(bundle, object, id, "arg_courier_id");
      return;
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
  }
  
  @Override
  public void passObjectViaBundle(Bundle bundle, Object object, String id, String key)
  {
    try
    {
      // The object is saved before the id is written, and saving under an id already in use
      // replaces the earlier object.
      PSDataHolder.getInstance().saveData(id, object);
      bundle.putString(key, id);
      return;
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
  }
  
  @Override
  public void passObjectViaIntent(Intent intent, Object object, String id)
  {
    try
    {
      passObjectViaIntent(intent, object, id, "arg_courier_id");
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
   * Works like the Bundle overload, with the id stored as a string extra on the Intent.
   */
  @Override
  public void passObjectViaIntent(Intent intent, Object object, String id, String key)
  {
    try
    {
      PSDataHolder.getInstance().saveData(id, object);
      intent.putExtra(key, id);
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
   * Reads with the default key used by the one-key pass methods.
   */
  @Override
  public Object obtainObjectFromBundle(Bundle bundle)
  {
    try
    {
      return obtainObjectFromBundle(bundle, "arg_courier_id");
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
    return null;
  }
  
  /**
   * Returns null when the key holds no id or an empty one, or when nothing is stored under that
   * id. Otherwise it removes the object and returns it, so for an object passed as "x", the first
   * call returns it and a second call on the same bundle returns null.
   */
  @Override
  public Object obtainObjectFromBundle(Bundle bundle, String key)
  {
    Object data = null;
    try
    {
      String id = bundle.getString(key);
      if (TextUtils.isEmpty(id)) {
        return null;
      }
      data = PSDataHolder.getInstance().getData(id);
      if (data == null) {
        return null;
      }
      // Removing the entry after reading keeps the holder from holding on to objects that were
      // already handed off.
      PSDataHolder.getInstance().removeData(id);
      return data;
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
    // A throwable before the lookup, such as one from a null bundle, leaves data null, so null is
    // returned.
    return data;
  }
  
  @Override
  public Object obtainObjectFromIntent(Intent intent)
  {
    try
    {
      return obtainObjectFromIntent(intent, "arg_courier_id");
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
    return null;
  }
  
  /**
   * Mirrors the Bundle version, reading the id from the Intent's string extra.
   */
  @Override
  public Object obtainObjectFromIntent(Intent intent, String key)
  {
    Object data = null;
    try
    {
      String id = intent.getStringExtra(key);
      if (TextUtils.isEmpty(id)) {
        return null;
      }
      data = PSDataHolder.getInstance().getData(id);
      if (data == null) {
        return null;
      }
      PSDataHolder.getInstance().removeData(id);
      return data;
    }
    catch (Throwable e)
    {
      ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
      contentException.setInternalException(e);
      ReaderManager.reportError(contentException);
    }
    return data;
  }
}
