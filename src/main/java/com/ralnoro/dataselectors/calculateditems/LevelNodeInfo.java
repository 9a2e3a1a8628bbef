package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;

/**
 * Tree node for an OLAP level whose children are its members, created on first access.
 */
public class LevelNodeInfo extends NodeInfo {

  LevelInterface level;
  int count;
    private CommonLoggerInterface log = null;

  /**
   * Constructs a tree node for the given OLAP level.
   */
  public LevelNodeInfo(LevelInterface level) {
      log = LoggerRepository.getLogger(LevelNodeInfo.class.getName(), null);
      this.level = level;
      // -1 means the member count has not been read yet.
      count = -1;
      try {
           text = level.getLabel();
      uniqueName = level.getUniqueName();

        } catch (OLAPException oe) {
            log.error(oe.getMessage(), oe);
        }

  }

  /**
   * Populates the child tree nodes from the members of this level.
   * @return true if populating the children was successful, false if an
   * error occurred.
   */
  public synchronized boolean populateChildren() {
    try {
      // getChildCount reads the member count first; a level with no members never fetches them.
      if (getChildCount() > 0) {
        MemberInterface[] members = level.getMembers();
        // The cached count becomes the real array length, which may differ from the first count.
        count = members.length;
        for (int j = 0; j < members.length; j++) {
          MemberNodeInfo m = new MemberNodeInfo(members[j]);
          super.insert(m, j);
        }
      }
      log.debug(String.valueOf(children));
    }
    catch (Exception oe) {
        log.error(oe.getMessage(), oe);

        // False leaves the node uninitialized, so the next access tries again.
        return false;
    }
    return true;
  }

  /**
   * Returns the number of child members that a tree node representing
   * this level has (can be from the internal count property if
   * available).
   * @return the number of child member nodes
   */
  public int getChildCount() {
    try {
      if (count == -1) {
        count = level.getMemberCount();
      }
    }
    catch (OLAPException oe) {
      // A failed count is cached as 0, so the level reads as a leaf from then on.
      count = 0;
    }
    return count;
  }
}
