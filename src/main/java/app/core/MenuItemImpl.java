/*
 * Implements a menu item for SimpleMenu, keeping id, group, order, title, shortcuts, intent and
 * icon in fields, and the checkable, checked, exclusive, hidden and enabled states in one flags
 * bitmask. Action views, action providers and submenus are not supported: those methods return
 * null or false and keep nothing. Checking an exclusive item walks the owning menu's item list to
 * update its group, and a real visibility change marks the menu dirty.
 */
package app.core;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewDebug;

public final class MenuItemImpl implements MenuItem {
	private SimpleMenu menu;
	private final int itemId;
	private final int groupId;
	private final int order;
	final int categoryOrder;
	private CharSequence title;
	private char numericShortcut;
	private char alphabeticShortcut;
	private CharSequence titleCondensed;
	private Intent intent;
	private Drawable icon;
	/**
	 * Zero means no icon resource; the two setIcon methods keep either this or the drawable, never
	 * both.
	 */
	private int iconResId = 0;
	// bit 1: checkable, 2: checked, 4: exclusive, 8: hidden, 16: enabled
	int flags = 16;

	MenuItemImpl(SimpleMenu menu, int group, int id, int ordering, int categoryOrder, CharSequence title) {
		this.menu = menu;
		this.itemId = id;
		this.groupId = group;
		this.order = ordering;
		this.categoryOrder = categoryOrder;
		this.title = title;
	}

	/**
	 * Action views are unsupported and this returns null, so callers must not chain further calls
	 * on the result.
	 */
	@Override
	public MenuItem setActionView(View view) {
		return null;
	}

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public MenuItem setActionView(int resId) {
		return null;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return null;
	}

	@Override
	public ActionProvider getActionProvider() {
		return null;
	}

	@Override
	public boolean expandActionView() {
		return false;
	}

	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return null;
	}

	@Override
	public final boolean isEnabled() {
		// Enabled is bit 16, which flags starts with, so a new item is enabled, visible and
		// unchecked.
		return (flags & 16) != 0;
	}

	@Override
	public final MenuItem setEnabled(boolean enabled) {
		if (enabled) {
			flags |= 16;
		} else {
			// -17 is ~16 in two's complement, so only the enabled bit is cleared.
			flags &= -17;
		}

		return this;
	}

	@Override
	public final int getGroupId() {
		return groupId;
	}

	@ViewDebug.CapturedViewProperty
	@Override
	public final int getItemId() {
		return itemId;
	}

	@Override
	public final int getOrder() {
		return order;
	}

	@Override
	public final Intent getIntent() {
		return intent;
	}

	@Override
	public final MenuItem setIntent(Intent intent) {
		this.intent = intent;
		return this;
	}

	@Override
	public final char getAlphabeticShortcut() {
		return alphabeticShortcut;
	}

	@Override
	public final MenuItem setAlphabeticShortcut(char alphaChar) {
		if (alphabeticShortcut == alphaChar) return this;
		// The alphabetic shortcut is stored lower-cased, so 'Q' is kept as 'q'.
		alphabeticShortcut = Character.toLowerCase(alphaChar);
		return this;
	}

	@Override
	public final char getNumericShortcut() {
		return numericShortcut;
	}

	@Override
	public final MenuItem setNumericShortcut(char numericChar) {
		if (numericShortcut == numericChar) return this;
		numericShortcut = numericChar;
		return this;
	}

	@Override
	public final MenuItem setShortcut(char numericChar, char alphaChar) {
		numericShortcut = numericChar;
		alphabeticShortcut = Character.toLowerCase(alphaChar);
		return this;
	}

	@ViewDebug.CapturedViewProperty
	@Override
	public final CharSequence getTitle() {
		return title;
	}

	@Override
	public final MenuItem setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	@Override
	public final MenuItem setTitle(int title) {
		// Resolves the string resource through the owning menu's context, then stores the
		// resulting text.
		return setTitle(menu.context.getString(title));
	}

	@Override
	public final CharSequence getTitleCondensed() {
		// Falls back to the full title when no condensed title has been set.
		return titleCondensed != null ? titleCondensed : title;
	}

	@Override
	public final MenuItem setTitleCondensed(CharSequence condensedTitle) {
		titleCondensed = condensedTitle;
		return this;
	}

	@Override
	public final Drawable getIcon() {
		if (icon != null) return icon;
		// A resource icon is looked up from the menu's resources on every call instead of being
		// stored.
		if (iconResId != 0) return menu.resources.getDrawable(iconResId);
		return null;
	}

	@Override
	public final MenuItem setIcon(Drawable icon) {
		iconResId = 0;
		this.icon = icon;
		return this;
	}

	@Override
	public final MenuItem setIcon(int iconResId) {
		icon = null;
		this.iconResId = iconResId;
		return this;
	}

	@Override
	public final boolean isCheckable() {
		return (flags & 1) == 1;
	}

	@Override
	public final MenuItem setCheckable(boolean checkable) {
		// Example: flags 16 with checkable true gives 17, and false clears bit 1 to give 16 again.
		flags = (flags & ~1) | (checkable ? 1 : 0);
		return this;
	}

	@Override
	public final boolean isChecked() {
		return (flags & 2) == 2;
	}

	@Override
	public final MenuItem setChecked(boolean checked) {
		// With the exclusive bit set, the checked argument is not consulted: every exclusive,
		// checkable item in the same group has its checked bit cleared, except this one, which has
		// it set.
		if ((flags & 4) != 0) {
			// exclusive group: check this item, uncheck the others
			SimpleMenu menu = this.menu;
			int group = getGroupId();
			int N = menu.items.size();

			for (int i = 0; i < N; ++i) {
				MenuItemImpl item = menu.items.get(i);
				if (item.getGroupId() == group) {
					boolean def = (item.flags & 4) != 0;
					if (def && item.isCheckable()) {
						boolean off = item == this;
						item.flags = (item.flags & ~2) | (off ? 2 : 0);
					}
				}
			}
		} else {
			// Non-exclusive items set or clear bit 2 directly from the argument.
			flags = (flags & ~2) | (checked ? 2 : 0);
		}

		return this;
	}

	@Override
	public final boolean isVisible() {
		return (flags & 8) == 0;
	}

	final boolean setVisibleInternal(boolean shown) {
		int oldFlags = flags;
		// Hidden is bit 8, so visible means the bit is clear. The return value tells whether flags
		// changed: flags 16 hidden with false becomes 24 and returns true, and the same call again
		// returns false.
		flags = (flags & ~8) | (shown ? 0 : 8);
		return oldFlags != flags;
	}

	@Override
	public final MenuItem setVisible(boolean shown) {
		if (setVisibleInternal(shown)) {
			// Only an actual change marks the owning menu dirty.
			if (!menu.dirty) {
				menu.dirty = true;
			}
		}

		return this;
	}

	/**
	 * The listener is not kept anywhere, and the item is returned unchanged.
	 */
	@Override
	public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener menuItemClickListener) {
		return this;
	}

	@Override
	public String toString() {
		return title.toString();
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	/**
	 * Show-as-action requests are ignored.
	 */
	@Override
	public void setShowAsAction(int actionEnum) {
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		return null;
	}

	@Override
	public SubMenu getSubMenu() {
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		return false;
	}
}
