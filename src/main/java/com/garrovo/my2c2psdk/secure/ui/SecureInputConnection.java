package com.garrovo.my2c2psdk.secure.ui;

import android.text.Editable;
import android.view.inputmethod.BaseInputConnection;

final class SecureInputConnection extends BaseInputConnection
{
  private Editable editable;
  
  public SecureInputConnection(SecureEditText paramMyEditText, Editable paramEditable)
  {
    super(paramMyEditText, true);
    this.editable = paramEditable;
  }
  
  public final Editable getEditable()
  {
    if (this.editable != null) {
      return this.editable;
    }
    return null;
  }
}
