package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;

/**
 * Tree node for an OLAP member whose children are its child members, loaded on demand.
 */
public class MemberNodeInfo extends NodeInfo {

  MemberInterface member;
  int count;

  private CommonLoggerInterface log = null;
  /**
   * Constructs a tree node for the given OLAP member.
   */
  public MemberNodeInfo(MemberInterface member) {
      log = LoggerRepository.getLogger(MemberNodeInfo.class.getName(), null);
      this.member = member;
      // -1 marks the child count as not read yet.
      count = -1;
      try {
        text = member.getLabel();
        uniqueName = member.getUniqueName();

      } catch (OLAPException oe) {
        log.error(oe.getMessage(), oe);
      }

  }

  /**
   * Populates the child tree nodes from the children of this member.
   * @return true if populating the children was successful, false if an
   * error occurred.
   */
  public synchronized boolean populateChildren() {
    try {
      // The reported count gates the fetch; the cache is not updated from the fetched array.
      if (getChildCount() > 0) {
        MemberInterface[] members = member.getChildren();
        for (int j = 0; j < members.length; j++) {
          super.insert(new MemberNodeInfo(members[j]), j);
        }
      }
    }
    catch (Exception oe) {
        log.error(oe.getMessage(), oe);
        // False keeps the node uninitialized so the next access retries.
        return false;
    }
    return true;
  }

  /**
   * Returns the number of child members that a tree node representing
   * this member has (can be from the internal count property if
   * available).
   * @return the number of child member nodes
   */
  public int getChildCount() {
    try {
      if (count == -1) {
        count = member.getChildCount();
      }
    }
    catch (OLAPException oe) {
      // A failed count is cached as 0, making the member a leaf for good.
      count = 0;
      log.error(oe.getMessage(), oe);

    }
    return count;
  }
}
