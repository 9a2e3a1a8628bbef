/*
 * Draws each DataSourceTreeNode row in a JTree from the node's display name, tool tip and
 * expand-state icon, and hands any other value to the default Swing rendering. Hierarchy objects
 * are drawn in bold. The normal and bold fonts are static, so every renderer instance shares them,
 * and they are taken from the first node row rendered. paint() fills the area to the right of the
 * icon before the label draws on top of it.
 */
package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.physical.Hierarchy;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Data source tree cell renderer based on DefaultTreeCellRenderer.
 */
public class DataSourceTreeCellRenderer extends DefaultTreeCellRenderer {

	protected static Font m_defaultFont = null;
	protected static Font m_boldDefaultFont = null;
	protected static ImageIcon m_dataSourceIcon = null;

	/**
	 * Sets the tree's row height to 16 pixels, or to the static icon's height plus 2 when that
	 * icon is set and taller; for example, a 20-pixel icon gives rows of 22.
	 */
	public DataSourceTreeCellRenderer(JTree source) {
		if (m_dataSourceIcon==null) {
			source.setRowHeight(16);
		} else {
			source.setRowHeight(Math.max(16, m_dataSourceIcon.getIconHeight()+2));
		}

	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		if (!(value instanceof DataSourceTreeNode)) {
			return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}

		// Get original object and string value
		DataSourceTreeNode node = (DataSourceTreeNode)value;
		java.lang.Object origData = node.getOriginalObject();
		String stringValue = node.getDisplayName();

		// When the tree has focus but nothing is selected, row 0 draws the focus border, so
		// keyboard focus stays visible.
		if (tree.hasFocus() && tree.getSelectionCount()==0 && row==0) {
			hasFocus = true;
		}
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		setText(stringValue);
		setIcon((Icon)null);

		String tipText = node.getToolTip();

		// A tool tip is set only when it is non-empty and differs from the label, so a tip that
		// repeats the visible text is not shown.
		if (tipText != null && tipText.length() > 0 && !tipText.equals(stringValue)) {
			setToolTipText(tipText);
		} else {
			setToolTipText(null);
		}

		boolean setBold = false;
		if (value instanceof Hierarchy || origData instanceof Hierarchy) {
			setBold = true;
		}

		Icon icon = node.getImageIcon(expanded);
		setIcon(icon);
		
		// Recording the node icon as the leaf, open or closed default means the next super call
		// for this state starts from the same icon.
		if (leaf) {
			setLeafIcon( getIcon() );
		} else if (expanded) {
			setOpenIcon( getIcon() );
		} else {
			setClosedIcon( getIcon() );
		}

		// The fonts are captured once and kept in static fields, so a later change to the tree's
		// font does not reach them.
		if (m_defaultFont == null)
			m_defaultFont = this.getFont();
		if (m_defaultFont != null && m_boldDefaultFont == null) {
			m_boldDefaultFont = new Font(m_defaultFont.getName(), Font.BOLD, m_defaultFont.getSize());
		}
		if (setBold) {
			setFont(m_boldDefaultFont);
		} else {
			setFont(m_defaultFont);
		}
		if (selected) {
			setForeground(SystemColor.textHighlightText);
		} else {
			setForeground(SystemColor.textText);

		}

		setEnabled(true);
		// This is the protected field DefaultTreeCellRenderer reads when it paints the selection
		// background.
		this.selected = selected;

		setComponentOrientation(tree.getComponentOrientation());
		return this;
	}

	/**
	 * Fills from the icon width plus the icon gap to the right edge, using the Graphics object's
	 * current colour; a 16-pixel icon with a gap of 4 starts the fill at x=20.
	 */
	public void paint(Graphics g)  {

		Icon currentI = getIcon();
		if (currentI!=null && getText() != null) {
			int offset = currentI.getIconWidth() + getIconTextGap();
			g.fillRect(offset,0,getWidth()-1-offset,getHeight()-1);
		} else {
			g.fillRect(0,0,getWidth()-1,getHeight()-1);
		}
		super.paint(g);
	}

	private static boolean checkResourcesForPrompts(List resources) {
		if (resources == null) return false;
		boolean hasPrompt = false;
		for (int i=0; i<resources.size(); i++) {
			Object res = resources.get(i);
			if (res instanceof Prompt) hasPrompt = true;
		}
		return hasPrompt;
	}
	
}
