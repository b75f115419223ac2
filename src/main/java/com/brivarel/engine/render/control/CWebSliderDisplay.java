/*
 * Shows a slider that lines its children up in one row or column inside a content container and
 * moves that container by the integer mScrollPosition along the layout axis. Gestures arrive in
 * onGesture: pans move the content at once through step(), while flicks and pan releases work out
 * a snapping distance and pass it to scroll(), which submits a frame count to the Animation base,
 * with step() consuming at most one step size per call. On each paint, updatePosition() copies
 * mScrollPosition onto the container, finds the centred child index curCircle and reports the
 * position and child id to the CWebSlider document. onDrawBox draws one dot per child and
 * highlights curCircle. All snapping arithmetic measures children by the size of the first child.
 */
package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brivarel.engine.parser.attribute.dom.SliderDOM;
import com.brivarel.engine.parser.node.CWebSlider;
import com.brivarel.engine.render.core.Animation;
import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;

public class CWebSliderDisplay extends Animation {

    private static final int ANIMATION_PERIOD = 20;//两帧的间隔
    /**
     * Step size for the snap after a pan release; flicks use mFlickStepSize instead.
     */
    private static final int SCROLL_STEP_SIZE = 25;
    /**
     * Set once in init; every size and position calculation picks width and X or height and Y from
     * it.
     */
    private boolean mLayoutDirection; //true 水平，false 竖直
    /**
     * true makes step() raise mScrollPosition, false lowers it.
     */
    private boolean mScrollDirection = true;
    /**
     * Offset of the content container along the layout axis; step() keeps it between
     * minLeftPosition and mLeftPos, and updatePosition() copies it onto the container.
     */
    private int mScrollPosition;
    /**
     * Largest amount one step() call may move.
     */
    private int mScrollStepSize;
    /**
     * Distance still to move; step() subtracts each step, and reaching zero clears mIsScrolling.
     */
    private int mScrollDistance;
    /**
     * Margin that centres the first child in the slider, or 0 when three or more children fit; it
     * is also the highest value mScrollPosition may take.
     */
    private int mLeftPos;
    /**
     * Makes paint() compute mLeftPos only once.
     */
    private boolean leftPosInitialized;
    /**
     * true while an animated scroll still has distance left; pan and flick gestures are consumed
     * but ignored meanwhile.
     */
    private boolean mIsScrolling;
    /**
     * Either the lazy-load display itself or a plain Component that the slider's children are
     * added to.
     */
    private Component mContentContainer;
    private int mShowNavigationBar;//0不显示，1显示半透明框，2不显示半透明框
    private static final int mDefNavRadius = 4;//原点半径
    private static final int mDefNavCircleOffset = 20;//圆点之间距离
    private static final int mDefNavToBorder = 15;//指示器到板块边缘的距离
    /**
     * Written by findCenterChild and read by the dot drawing and getCurChild.
     */
    private int curCircle;//当前居中的滑动组件index
    /**
     * Index last reported to the document; -1 makes the first update report a child id.
     */
    private int lastCircle = -1;//对应的滑动组件当前index
    /**
     * Bounce state for scrollToDirection; 1 reverses the requested direction, -1 keeps it.
     */
    private int scrollDirection = -1;

    /**
     * Replaced in init by a value derived from the slider size.
     */
    private int mFlickStepSize = 70;//flick状态下,每帧需要移动的距离

    /**
     * 初始化操作
     *
     * @return 总是返回true，不会出现初始化失败
     */
    public boolean init() {
        // Restores the stored position from the document, though initLeftPos may later replace it
        // with a nonzero margin.
        mScrollPosition = ((CWebSlider) getDocument()).getScrollposition();
        if (mStyle == null) {
            mLayoutDirection = true;
        } else {
            //设置首选大小在初始状态下和布局大小一样
            setPrefSize(mStyle.width, mStyle.height);
            // 8203: 竖直布局
            if (mStyle.layout == 8203)
                mLayoutDirection = false;
            else
                mLayoutDirection = true;//默认是水平
        }

        // A flick moves 3/20 of the slider per frame, e.g. a preferred width of 400 gives 60.
        if (mLayoutDirection)
            mFlickStepSize = (getPrefWidth() * 3) / 20;
        else
            mFlickStepSize = (getPrefHeight() * 3) / 20;
        // A negative size is a percentage of the screen width.
        if (mFlickStepSize < 0)
            mFlickStepSize = -mFlickStepSize * Settings.getScreenWidth() / 100;

        // dom.navigation picks the indicator style used by onDrawBox.
        SliderDOM dom = (SliderDOM) mDocument.getDOM();
        mShowNavigationBar = dom.navigation;
        return true;
    }

    public void setContentContainer(Component cmp) {
        // A lazy-load display becomes the container itself; any other first child leads to a new
        // empty Component that children are later added to.
        if (cmp instanceof CWebLazyLoadDisplay) {
            mContentContainer = cmp;
        } else {
            mContentContainer = new Component();
        }
        // 0 水平排列，1 竖直排列
        mContentContainer.setLayoutManager(new BoxLayout(mLayoutDirection ? 0 : 1));
        // The container takes the slider's cross-axis size, so only its main-axis extent grows
        // with the children.
        if (mLayoutDirection)
            mContentContainer.setPrefHeight(getPrefHeight());
        else
            mContentContainer.setPrefWidth(getPrefWidth());
    }

    /** A horizontal row of panels runs past the slider: it takes its whole natural width. */
    public void layout(int width) {
        // A vertical container gets no extra layout call here.
        super.layout(width);
        if (mLayoutDirection && mContentContainer != null)
            mContentContainer.layout(mContentContainer.getLayoutManager().naturalWidth(mContentContainer));
    }

    public void add(Component cmp) {
        // The first component added creates the container and places it under the slider.
        if (mContentContainer == null) {
            setContentContainer(cmp);
            super.add(mContentContainer);
        }
        // A lazy-load container is not added into itself, and later components are not added to it
        // here.
        if (!(mContentContainer instanceof CWebLazyLoadDisplay))
            mContentContainer.add(cmp);
    }


    /**
     * 接口：组件消费了手势操作时返回true
     *
     * @param id 手势唯一标识
     * @param xy 手势参数
     * @return 成功响应手势返回true
     */
    public boolean onGesture(int id, int xy) {
        boolean result;
        // With no container there is nothing to scroll, so every gesture goes to the base class.
        if (mContentContainer == null) {
            result = super.onGesture(id, xy);
        } else {
            switch (id) {
                case 21:
                    // Id 21 is neither consumed nor passed up.
                    result = false;
                    break;
                case 24:
                case 25:
                    if (L.DEBUG)
                        L.d("CWebSliderDisplay", "HFLICK");
                    // A fling across the slider's direction is passed up, as a pan is.
                    if ((id == 25) == mLayoutDirection) {
                        result = super.onGesture(id, xy);
                        break;
                    }
                    if (mIsScrolling) {
                        result = true;
                        break;
                    }
                    // xy > 0 becomes direction true, which raises mScrollPosition.
                    alignFlickWithChild(xy > 0);
                    result = true;
                    break;
                case 26:
                case 27:
                    if (L.DEBUG)
                        L.d("CWebSliderDisplay", "HPAN");

                    // 如果方向不一致，则向上交
                    if (id == 26 && mLayoutDirection) {
                        result = super.onGesture(id, xy);
                        break;
                    }
                    // 如果方向不一致，则向上交
                    if (id == 27 && !mLayoutDirection) {
                        result = super.onGesture(id, xy);
                        break;
                    }
                    if (mIsScrolling) {
                        result = true;
                        break;
                    }
                    // A negative delta sets direction true, so step() raises the position by |xy|;
                    // e.g. xy = -12 adds 12.
                    if (xy < 0) {
                        mScrollDirection = true;
                        mScrollStepSize = -xy;
                    } else {
                        mScrollDirection = false;
                        mScrollStepSize = xy;
                    }
                    // Distance equals step size, so exactly one step is taken; at an end where the
                    // clamp stops movement, or when xy is 0, step() returns false and the pan is
                    // not consumed.
                    mScrollDistance = mScrollStepSize;
                    if (step()) {
                        repaint();
                        result = true;
                        break;
                    }
                    result = false;
                    break;

                case 28:
                    if (L.DEBUG)
                        L.d("CWebSliderDisplay", "PAN_RELEASE");
                    // The snap after release follows the direction of the last pan.
                    alignChildWithBorder(mScrollDirection);
                    result = true;
                    break;
                default:
                    result = super.onGesture(id, xy);
                    break;

            }
        }
        return result;
    }


    /**
     * Finds where a slider edge (mLeftPos in from the start edge when direction is true, from the
     * far edge otherwise) falls inside a child, then animates until a child boundary sits on that
     * edge.
     */
    private void alignChildWithBorder(boolean direction) {
        if (mContentContainer == null || mContentContainer.countComponents() < 1)
            return;
        Component child = mContentContainer.getComponent(0);
        int contentPos = mScrollPosition;
        int childSize, borderPos;
        if (mLayoutDirection) {
            childSize = child.getLayoutWidth();
            borderPos = direction ? mLeftPos : (getContentWidth() - mLeftPos);
        } else {
            childSize = child.getLayoutHeight();
            borderPos = direction ? mLeftPos : (getContentHeight() - mLeftPos);
        }
        if (childSize == 0) {//防止分母为0
            return;
        }
        // E.g. childSize 200, mScrollPosition -130, mLeftPos 0, direction true: borderPos 0, index
        // 0, offset 130; 70 >= 50 so the content moves back up by 130 to position 0.
        int index = (borderPos - contentPos) / childSize;
        int offset = borderPos - contentPos - index * childSize;
        int prefDistance;
        boolean prefScrollDirection;
        if (direction) {//这里滑动使用正向scroll，因为当前定位在一排的第一张
            // Snaps back by offset unless less than a quarter of the child is left past the edge,
            // in which case it moves on to the next boundary.
            if (childSize - offset >= (childSize >> 2)) {//向右移动
                prefDistance = offset;
                prefScrollDirection = true;
            } else {//向左移动
                prefDistance = childSize - offset;
                prefScrollDirection = false;
            }
        } else {//这里反向scroll，因为当前定位在最后一张
            // Mirror case at the far edge: an offset of a quarter child or more finishes the move
            // to the following boundary.
            if (offset >= (childSize >> 2)) {
                prefDistance = childSize - offset;
                prefScrollDirection = false;
            } else {
                prefDistance = offset;
                prefScrollDirection = true;
            }
        }

        // Zero means a boundary already sits on the edge, so no animation starts.
        if (prefDistance > 0)
            scroll(prefDistance, SCROLL_STEP_SIZE, prefScrollDirection);
    }

    /**
     * A flick moves about one slider length, trimmed or extended so that a child boundary ends
     * mLeftPos in from the leading edge.
     */
    private void alignFlickWithChild(boolean direction) {
        if (mContentContainer == null || mContentContainer.countComponents() < 1)
            return;
        Component child = mContentContainer.getComponent(0);
        int contentPos = mScrollPosition;
        int childSize, borderPos, prefDistance;
        if (mLayoutDirection) {
            childSize = child.getLayoutWidth();
            prefDistance = getContentWidth();
            borderPos = direction ? 0 : getContentWidth();
        } else {
            childSize = child.getLayoutHeight();
            prefDistance = getContentHeight();
            borderPos = direction ? 0 : getContentHeight();
        }
        if (childSize == 0) {//防止分母为0
            return;
        }
        // E.g. width 400, child 200, mLeftPos 0, position -500, direction true: index 2, offset
        // 100, and 100 is not below 50, so prefDistance = 400 - 100 = 300 and the position ends at
        // -200.
        int index = (borderPos - contentPos) / childSize;
        int offset = borderPos - contentPos - index * childSize;
        if (direction) {//这里滑动使用正向scroll，因为当前定位在一排的第一张
            if (offset < (childSize >> 2)) {//flick后滑向上一圆点对应的滑动组件
                prefDistance += (offset - mLeftPos);
            } else {//flick后滑向下一圆点对应的滑动组件
                prefDistance -= childSize - offset + mLeftPos;
            }
        } else {//这里反向scroll，因为当前定位在最后一张
            // E.g. direction false with the same sizes: borderPos 400, offset 100, prefDistance =
            // 400 - 100 = 300, reaching -800; step() clamps any overshoot at either end.
            if ((childSize - offset) < (childSize >> 2)) {
                prefDistance += (childSize - offset - mLeftPos);
            } else {
                prefDistance -= (mLeftPos + offset);
            }
        }

        if (prefDistance > 0)
            scroll(prefDistance, mFlickStepSize, direction);
    }

    /**
     * Advances one slider length and bounces at the ends: with direction false it moves down until
     * the last child is centred, then scrollDirection becomes 1 and further calls move back until
     * the first child.
     */
    public void scrollToDirection(boolean direction) {
        int childNums = mContentContainer.countComponents();
        if (childNums > 1 && !mIsScrolling) {
            int sliderSize = mLayoutDirection ? getContentWidth() : getContentHeight();
            if (!direction) {
                // scrollDirection keeps its value between calls, so a child in the middle
                // continues the current bounce.
                if (curCircle == (childNums - 1)) {
                    scrollDirection = 1;
                } else if (curCircle == 0) {
                    scrollDirection = -1;
                }
            } else {
                if (curCircle == (childNums - 1)) {
                    scrollDirection = -1;
                } else if (curCircle == 0) {
                    scrollDirection = 1;
                }
            }
            if (scrollDirection == 1) {
                direction = !direction;
            }
            scroll(sliderSize, mFlickStepSize, direction);
        }
    }

    public Object getCurChild() {
        int childNums = mContentContainer.countComponents();
        // Returns the centred child, or null when the container is empty.
        return childNums > 0 ? mContentContainer.getComponent(curCircle) : null;
    }

    public void scrollToChild(Component child) {
        if (child == null)
            return;
        // Only direct children of the container can be targeted.
        if(child.getParent() != mContentContainer)
            return;
        int childIndex = mContentContainer.getComponentIndex(child);
        int contentPos = mScrollPosition;
        int sliderSize, childSize;
        if (mLayoutDirection) {
            sliderSize = getContentWidth();
            childSize = child.getLayoutWidth();
        } else {
            sliderSize = getContentHeight();
            childSize = child.getLayoutHeight();
        }
        // Picks whichever side the child is nearer to, measured from where a fling aligns a child
        // (mLeftPos in from each edge).
        int childPos = contentPos + childIndex * childSize;
        int offLT = childPos - mLeftPos;
        int aOffLT = offLT > 0 ? offLT : -offLT;
        int offRB = sliderSize - mLeftPos - (childPos + childSize);
        int aOffRB = offRB > 0 ? offRB : -offRB;
        int prefDistance;
        boolean forward;
        if (aOffRB <= aOffLT) {
            prefDistance = aOffRB;
            forward = offRB > 0;
        } else {
            prefDistance = aOffLT;
            forward = offLT < 0;
        }
        if (prefDistance > 0) {
            // For a non-adjacent target, everything but the last child length is jumped at once
            // through step() and updatePosition(), then that last length is animated; e.g.
            // prefDistance 600 with childSize 200 jumps 400 and animates 200.
            if (Math.abs(childIndex - curCircle) != 1) {
                mScrollDistance = prefDistance - childSize;
                mScrollStepSize = mScrollDistance;
                mScrollDirection = forward;
                if (step())
                    updatePosition();
            }
            scroll(childSize, mFlickStepSize, forward);
        }
    }

    private void scroll(int prefDistance, int stepSize, boolean direction) {
        // Direction and step size are stored even when no animation follows.
        mScrollDirection = direction;
        mScrollStepSize = stepSize;
        if (prefDistance > 0) {
            // Frame count is the distance divided by the step, rounded up.
            int scrollFrames = calculateFrames(prefDistance, mScrollStepSize);//总共需要播放的帧数
            if (scrollFrames > 0) {
                mIsScrolling = true;
                mScrollDistance = prefDistance;
                submit(ANIMATION_PERIOD, scrollFrames);
            }
        } else {
            // A zero or negative distance stops any running scroll.
            mIsScrolling = false;
            mScrollDistance = 0;
        }
    }

    /**
     * Caps a requested distance by what remains before the content's start or end, then adds
     * mLeftPos; e.g. position -100 moving up with prefDistance 300 gives 100 + mLeftPos.
     */
    private int calculateScrollDistance(int prefDistance) {
        int contentLeftPosition = mScrollPosition;
        int maxDistance;
        if (mScrollDirection) {
            maxDistance = -contentLeftPosition;
        } else {
            maxDistance = mContentContainer.getLayoutWidth() + contentLeftPosition;
            maxDistance = maxDistance - getContentWidth();
        }
        if (maxDistance <= 0) {
            maxDistance = 0;
        }
        maxDistance = (maxDistance > prefDistance) ? prefDistance : maxDistance;
        return maxDistance + mLeftPos;
    }

    /**
     * Ceiling division; e.g. distance 130 at step 25 gives 5 full steps plus a remainder of 5, so
     * 6 frames, and a step of 0 or less gives 0 frames.
     */
    private int calculateFrames(int distance, int step) {
        int frames;
        if (step > 0) {
            frames = distance / step;
            if ((distance - frames * step) > 0) {
                frames += 1;
            }
        } else {
            frames = 0;
        }
        return frames;
    }

    public boolean isRunning() {
        // Reflects the flag set by scroll() and cleared by step() or onComplete().
        return mIsScrolling;
    }

    /**
     * Moves the content by the smaller of the step size and the remaining distance, clamped to the
     * allowed range, and returns true only if mScrollPosition changed.
     */
    public boolean step() {
        boolean result;
        int minLeftPosition;
        if (mContentContainer == null || mContentContainer.countComponents() < 1) {
            result = false;
        } else {
            if (mLayoutDirection) {
                // The lowest position puts the container's end mLeftPos in from the slider's far
                // edge; e.g. width 400, container 1200, mLeftPos 0 gives -800.
                minLeftPosition = getContentWidth() - mContentContainer.getLayoutWidth() - mLeftPos;
            } else {
                minLeftPosition = getContentHeight() - mContentContainer.getLayoutHeight() - mLeftPos;
            }

            // Content that fits entirely inside the slider never scrolls.
            if (minLeftPosition >= 0) {
                result = false;
            } else {
                int contentLeftPosition = mScrollPosition;
                int step = (mScrollDistance >= mScrollStepSize) ? mScrollStepSize : mScrollDistance;
                if (step == 0) {
                    result = false;
                } else {
                    int newTopPosition = contentLeftPosition;
                    if (mScrollDirection) {
                        newTopPosition = newTopPosition + step;
                    } else {
                        newTopPosition = newTopPosition - step;
                    }
                    if (newTopPosition >= mLeftPos) {
                        newTopPosition = mLeftPos;
                    } else if (newTopPosition < minLeftPosition) {
                        newTopPosition = minLeftPosition;
                    }
                    if (newTopPosition != contentLeftPosition) {
                        mScrollPosition = newTopPosition;
                        result = true;
                    } else {
                        result = false;
                    }
                    // The step is consumed even when the clamp prevented movement, so a scroll
                    // that runs into an end still finishes.
                    mScrollDistance = mScrollDistance - step;
                    if (mScrollDistance == 0) {
                        mIsScrolling = false;
                    }
                }
            }
        }
        return result;
    }

    public void invalidate() {
        // remove() collected the size of children removed before the centred one; adding it keeps
        // the same child in view after the children shift.
        if (realScrollPosition != 0) {
            mScrollPosition += realScrollPosition;
            ((CWebSlider) getDocument()).setPosAndIndex(mScrollPosition, null);
            realScrollPosition = 0;
            updatePosition();
        }

        super.invalidate();
    }

    /**
     * Pending position correction built up by remove() and applied once, then reset, in
     * invalidate().
     */
    private int realScrollPosition = 0;

    public boolean remove(Component cmp) {
        // Sizes are read before removal.
        int tmpW = cmp.getLayoutWidth();
        int tmpH = cmp.getLayoutHeight();
        if (mContentContainer == null || mContentContainer.countComponents() < 1) {
            return super.remove(cmp);
        }

        //判断删除组件是否为可见组件左侧
        int index = mContentContainer.getComponentIndex(cmp);
        // Only children before curCircle shift the visible content; -1 means cmp is not in the
        // container.
        if (index != -1 && index < curCircle) {
            if (mLayoutDirection) {
                realScrollPosition += tmpW;
            } else {
                realScrollPosition += tmpH;
            }
        }

        //删除内层组件
        boolean removeResult = mContentContainer.remove(cmp);

        // Falls back to the base class when cmp was not in the container.
        return removeResult || super.remove(cmp);
    }

    private void updatePosAndIndex() {

        //更新scroll的index值
        if (curCircle != lastCircle) {
            lastCircle = curCircle;

            Component curchild = (Component) getCurChild();

            //同时更新到父对象中
            ((CWebSlider) getDocument()).setPosAndIndex(mScrollPosition, curchild.getDocument().getID());

        } else {
            ((CWebSlider) getDocument()).setPosAndIndex(mScrollPosition, null);
        }
    }

    private void initLeftPos() {
        if (mContentContainer != null && mContentContainer.countComponents() > 0) {
            int sliderSize, childSize;
            if (mLayoutDirection) {
                sliderSize = getContentWidth();
                childSize = mContentContainer.getComponent(0).getLayoutWidth();
            } else {
                sliderSize = getContentHeight();
                childSize = mContentContainer.getComponent(0).getLayoutHeight();
            }
            // Half of the free space, e.g. slider 400 and child 300 give 50; a child larger than
            // the slider gives a negative margin.
            mLeftPos = (sliderSize - childSize) >> 1;
            // 一屏可容纳3个及以上组件时，不留左边距
            if (childSize > 0 && (sliderSize / childSize) >= 3) {
                mLeftPos = 0;
            }

            //设置初始位置
            if (mLeftPos != 0){
                // A nonzero margin also becomes the starting position, replacing the one restored
                // in init.
                mScrollPosition = mLeftPos;
            }
        }
    }

    public void onComplete() {
        // Clears the scroll state so gestures are no longer swallowed and step() has nothing left
        // to move.
        mIsScrolling = false;
        mScrollStepSize = 0;
        mScrollDistance = 0;
    }

    public void paint(Canvas canvas) {
        // mLeftPos is computed on the first paint, once the content and child sizes are used.
        if (!leftPosInitialized) {
            initLeftPos();
            leftPosInitialized = true;
        }
        // Applies any position change made since the last paint before children are drawn.
        updatePosition();
        super.paint(canvas);
    }

    public void updatePosition() {
        boolean realPositionIsInvalid = false;
        if (mContentContainer != null && mContentContainer.countComponents() > 0) {
            if (mLayoutDirection) {
                int oldPos = mContentContainer.getLayoutX();
                // The container is moved and the centre recomputed only when its offset differs
                // from mScrollPosition.
                if (oldPos != mScrollPosition) {
                    mContentContainer.setLayoutX(mScrollPosition);
                    realPositionIsInvalid = true;
                    findCenterChild();
                }
            } else {
                int oldPos = mContentContainer.getLayoutY();
                if (oldPos != mScrollPosition) {
                    mContentContainer.setLayoutY(mScrollPosition);
                    realPositionIsInvalid = true;
                    findCenterChild();
                }
            }
            if (realPositionIsInvalid) {
                // Moving the container changes where its children sit on screen, so their real
                // positions are checked against the screen position.
                mContentContainer.checkRealPosition(mScreen.getPosition());
            }
            // The document is updated on every call, with or without movement.
            updatePosAndIndex();
        }
    }

    private void findCenterChild() {
        int sliderSize, contentPos, childSize;
        if (mLayoutDirection) {
            sliderSize = getContentWidth();
            contentPos = mContentContainer.getLayoutX();
            childSize = mContentContainer.getComponent(0).getLayoutWidth();
        } else {
            sliderSize = getContentHeight();
            contentPos = mContentContainer.getLayoutY();
            childSize = mContentContainer.getComponent(0).getLayoutHeight();
        }
        if (childSize == 0) {//防止分母为0
            return;
        }
        //取滑块中点所在的子组件
        curCircle = ((sliderSize >> 1) - contentPos) / childSize;

        //子组件小于滑块时修正索引
        if (sliderSize > childSize) {
            if ((curCircle * sliderSize + contentPos) < 0) {
                ++curCircle;
            }
        }
    }

    public void setRealVisible(boolean visible) {
        super.setRealVisible(visible);
        if (visible) {
            // 可见时对子组件发onShow
            mDocument.onShow();
        }
    }

    public void onDrawBox(Canvas canvas) {
        // 0 draws nothing; 1 draws dots inside the content over a translucent band; any other
        // value draws dots in the bottom (or right) padding with no band.
        if (mShowNavigationBar != 0) {
            boolean inset = (mShowNavigationBar == 1);
            if (mContentContainer != null) {
                int childNum = mContentContainer.countComponents();
                // A single child gets no indicator.
                if (childNum > 1) {
                    int sliderBoxSize, navPos;
                    //修改原型使用手机滑块板块实际大小，默认板块与手机大小一致
                    if (mLayoutDirection) {
                        sliderBoxSize = getLayoutWidth();
                        // Inset dots sit 15 above the content's bottom edge; otherwise they sit
                        // halfway into the bottom padding, measured from the box top.
                        navPos = inset ? (getContentHeight() - mDefNavToBorder)
                                : (mStyle.border_top_width + mStyle.padding_top + getContentHeight() + (mStyle.padding_bottom >> 1));//指示器到底部的距离
                    } else {
                        sliderBoxSize = getLayoutHeight();
                        navPos = inset ? (getContentWidth() - mDefNavToBorder)
                                : (mStyle.border_left_width + mStyle.padding_left + getContentWidth() + (mStyle.padding_right >> 1));
                    }

                    // Skipped when a dot would reach past the top edge.
                    if (navPos >= mDefNavRadius) {
                        int circleNum = mContentContainer.countComponents();
                        // Centres the dot row; e.g. box width 400 with 5 dots gives (400 - 80) / 2
                        // = 160, so dots fall at 160, 180, up to 240.
                        int navStart = sliderBoxSize - (circleNum - 1) * mDefNavCircleOffset;
                        if (navStart > 0) {
                            navStart = navStart >> 1;
                            Paint paint = getPaint();
                            paint.setColor(0x33FFFFFF);
                            Rect r;
                            if (mLayoutDirection) {
                                int x = mStyle.border_left_width + mStyle.padding_left;
                                r = new Rect(x, navPos - mDefNavRadius - 1,
                                        getContentWidth() - x * 2,
                                        getContentHeight());
                            } else {
                                int y = mStyle.border_top_width + mStyle.padding_top;
                                r = new Rect(navPos - mDefNavRadius - 1, y, getContentWidth(), getContentHeight() - y * 2);
                            }
                            if (mShowNavigationBar == 1) {
                                canvas.drawRect(r, paint);
                            }

                            //Drawplot
                            int y = 0;
                            // Inset dots are drawn 2 further along the cross axis.
                            if (inset)
                                y = 2;
                            for (int i = 0; i < circleNum; i++) {
                                // The centred child's dot gets the highlight colour.
                                if (i == curCircle) {
                                    paint.setColor(0xffff7f00);
                                } else {
                                    paint.setColor(0xfff3f3f3);
                                }
                                if (mLayoutDirection)
                                    canvas.drawCircle(navStart, navPos + y, mDefNavRadius, paint);
                                else
                                    canvas.drawCircle(navPos + y, navStart, mDefNavRadius, paint);
                                navStart += mDefNavCircleOffset;
                            }
                            // Leaves the paint set to opaque white after drawing.
                            paint.setColor(0xffffffff);
                        }
                    }
                }
            }
        }
    }
}
