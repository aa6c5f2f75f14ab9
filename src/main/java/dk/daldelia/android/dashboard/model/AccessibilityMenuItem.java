/*
 * Models one row of an accessibility menu. A row is either an item backed by a WidgetAction, which
 * supplies its label, launch Intent and overview count, or a subheader that carries only a label.
 * The constructor used sets itemType.
 */
package dk.daldelia.android.dashboard.model;

import android.content.Intent;

import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;

public class AccessibilityMenuItem implements RestApiModel
{
  WidgetAction widgetAction;
  CharSequence label;

  public AccessibilityMenuItem(WidgetAction action)
  {
    itemType = ItemType.MENUITEM;
    widgetAction = action;
    label = action.getlabel();
  }

  public AccessibilityMenuItem(CharSequence label)
  {
    itemType = ItemType.SUBHEADER;
    this.label = label;
  }

  public enum ItemType
  {
    SUBHEADER, MENUITEM
  }

  ItemType itemType;

  public ItemType getItemType()
  {
    return itemType;
  }


  public int getOverViewCount(Overview ov)
  {
    if (widgetAction != null && ov != null)
    {
      return widgetAction.getOverviewCount(ov);
    }

    // -1 means no count: a subheader has no action, and a null overview gives the same result.
    return -1;
  }

  public Intent getAction()
  {
    return (widgetAction != null) ? widgetAction.getAction() : null;
  }

  public CharSequence getLabel()
  {
    return label;
  }

  public WidgetAction getWidgetAction()
  {
    return widgetAction;
  }

}
