/*
 * Input connection that SecureEditText gives the keyboard, editing the field's real buffer rather
 * than the empty one its getText returns.
 */
package com.garrovo.my2c2psdk.secure.ui;

import android.text.Editable;
import android.view.inputmethod.BaseInputConnection;

final class SecureInputConnection extends BaseInputConnection
{
  private Editable editable;
  
  public SecureInputConnection(SecureEditText editText, Editable editable)
  {
    super(editText, true);
    this.editable = editable;
  }
  
  public final Editable getEditable()
  {
    if (this.editable != null) {
      return this.editable;
    }
    return null;
  }
}
