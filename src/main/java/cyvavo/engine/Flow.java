package cyvavo.engine;

import cyvavo.engine.controls.BaseControl;
import cyvavo.engine.controls.Code;
import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.UserList;

import java.util.ArrayList;

/**
 * Steps through top-level pages, code and lists by index. While inList, the list at index supplies
 * the current page.
 */
public class Flow {

  public enum Status {IDLE, USERDATA, RUNNING, SAVING, FINISHED, ERROR, CANCEL_NOSAVING, JUMP}
  public enum JumpStatus  {NONE, PAGE, TRIAL, ENDOFTRIAL}

  ExperimentBuild experiment;

  ArrayList<BaseControl> objects = new ArrayList<>();
  /**
   * The index is -1 before the first nextObject, and getCurPage returns null until then.
   */
  int index = -1;
  protected boolean inList = false;
  public boolean pageInvalid = false;
  /**
   * The status is static, so it is shared by every Flow.
   */
  public static Status currentStatus = Status.IDLE;
  String jumpObject = "";
  int jumpIndex = -1;
  JumpStatus jumpStatus = JumpStatus.NONE;

  public Flow(ExperimentBuild experiment) {
    this.experiment = experiment;
  }

  public static Status getStatus() {
    return currentStatus;
  }

  public static void setStatus(Status status) {
    currentStatus = status;
  }

  /**
   * Inside a list, the list advances first; when it has no more pages, flow moves to the next
   * top-level object. Going past the last object sets SAVING and saves. Lists with no pages are
   * skipped by recursion.
   */
  public void nextObject() throws Exception {
    pageInvalid = true;

    if (inList) {
      inList = ((UserList)objects.get(index)).next();
      if (inList) {
        getCurPage().status = Page.Status.INIT;
        return;
      }
    }

    index++;
    if (index >= objects.size()) {
      setStatus(Status.SAVING);
      experiment.save();
      return;
    }

    if (objects.get(index).controlType == BaseControl.ControlType.LIST) {
      if (((UserList)objects.get(index)).getPageCount() > 0) {
        inList = true;
        ((UserList)objects.get(index)).next();
      } else {
        nextObject();
        return;
      }
    }
    getCurPage().status = Page.Status.INIT;
  }

  /**
   * Inside a list this only steps the list back and never leaves it. At the top level the index
   * stops at 0, and a list stepped back onto starts again from its first trial.
   */
  public void prevObject() throws Exception {
    pageInvalid = true;
    if (inList) {
      ((UserList)objects.get(index)).prev();
      getCurPage().status = Page.Status.INIT;
      return;
    }

    index--;

    if (index < 0) {
      index = 0;
    }
    // Going back onto a list enters it again, as nextObject does.
    if (objects.get(index).controlType == BaseControl.ControlType.LIST) {
      inList = true;
      ((UserList)objects.get(index)).next();
    }

    getCurPage().status = Page.Status.INIT;
  }

  /**
   * Only records the target; doJump moves once the page has ended. An unknown top-level name
   * leaves the status unchanged. Inside a list, the name lookup is left to the list.
   */
  public void jumpTo(String targetObject) throws Exception {
    if (getCurPage().getParent() == null) { // current page is on the top level
      for (int i = 0; i < objects.size(); i++) {
        if (objects.get(i).getName().equals(targetObject)) {
          jumpIndex = i;
          jumpObject = targetObject;
          setStatus(Status.JUMP);
          jumpStatus = JumpStatus.PAGE;
          return;
        }
      }
    } else { // otherwise within list
      jumpObject = targetObject;
      setStatus(Status.JUMP);
      jumpStatus = JumpStatus.TRIAL;
    }
  }

  public void jumpToEndTrial() throws Exception {
    if (getCurPage().getParent() != null) { // if current page is in list
      setStatus(Status.JUMP);
      jumpStatus = JumpStatus.ENDOFTRIAL;
    }
  }

  public void jumpToEndOfExperiment() throws Exception {
    // move to the last object so that nextObject() ends the experiment
    inList = false;
    index = objects.size() - 1;
    nextObject();
  }


  public int getObjectCount() {
    return objects.size();
  }

  public void addPage(Page page) {
    objects.add(page);
  }

  public void addCode(Code code) {
    objects.add(code);
  }

  public void addList(UserList list) {
    objects.add(list);
  }

  public Page.Status getCurPageStatus() throws Exception {
    return getCurPage().getStatus();
  }
  public Page getCurPage() throws Exception {
    if(index == -1){
      return null;
    }
    if (inList) {
      return (Page)((UserList)objects.get(index)).getCurPage();
    } else {
      return (Page)objects.get(index);
    }
  }

  public ArrayList<BaseControl> getControls() throws Exception {
    return getCurPage().controls;
  }

  public void doJump() throws Exception {

    switch (jumpStatus) {
      case PAGE:
        index = jumpIndex;
        // Jumping onto a list resets it and enters it.
        if (objects.get(index).controlType == BaseControl.ControlType.LIST) {
          inList = true;
          ((UserList)objects.get(index)).resetList();
        }
        break;
      case TRIAL:
        getCurPage().getParent().jumpTo(jumpObject);
        break;
      case ENDOFTRIAL:
        if (getCurPage().getParent() != null) {
          getCurPage().getParent().jumpToEndTrial();
          nextObject();
          // Ending the last trial of the last object has saved and finished the experiment.
          if (getStatus() == Status.FINISHED) {
            return;
          }
        }
        break;
    }
    getCurPage().status = Page.Status.INIT;
    jumpStatus = JumpStatus.NONE;
    pageInvalid = true;
    setStatus(Status.RUNNING);
  }

  public Status checkStatus() throws Exception {

    // Events.experimentFinished ends the run from any page while RUNNING.
    switch(getStatus()) {
      case RUNNING:
        if(Events.experimentFinished) {
          getCurPage().cleanup();
          setStatus(Status.SAVING);
          experiment.save();
          return getStatus();
        }
        break;
      case SAVING:
      case FINISHED:
      case ERROR:
        return getStatus();
    }

    Page curPage = getCurPage();
    if (curPage == null) {
      return getStatus();
    }

    // Status changes are re-checked recursively in the same call, so a page that reaches FRAME
    // after init renders at once. One call draws at most one frame.
    switch(curPage.getStatus()) {
      case INIT:
        curPage.init();
        return checkStatus();
      case FRAME:
        curPage.checkResponse();
        if (curPage.status == Page.Status.FRAME) {
          curPage.frame();
        }
        else {
          // page status changed during the response check, so no frame event is generated
          return checkStatus();
        }
        break;
      case EVENTRECEIVED:
        curPage.finishUp();
        return checkStatus();
      case ENDED: {
        getCurPage().saveResults();
        // a jump requested during the page is carried out here,
        // otherwise go to the next object
        if (getStatus() == Status.JUMP) {
          doJump(); 
        }
        else {
          nextObject();
        }
        return checkStatus();
      }
    }

    return getStatus();
  }
}
