/*
 * Test screen that links one DragController to two draggable views and two drop targets, each
 * target taking only one payload type. onCreate builds the layout and creates the controller
 * before passing it to the drag layer and registering targets and touch listeners.
 * AbstractDropTarget.acceptDrop checks the payload with Class.isInstance, so a String drag can
 * land only on the String target and an Integer drag only on the Number target.
 */
package dk.daldelia.android.ui.dragdrop;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class DragDropTestActivity extends AbstractTaskActivity {

    private DragController mDragController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drag_drop_test);
        mDragController = new DragController(this);
        ((RelativeDraglayerLayout)findViewById(R.id.dragLayer)).setDragController(mDragController);
        // An Integer payload passes Number.class.isInstance. If a String drag is released here,
        // drop returns true without calling onDrop, so no toast appears.
        mDragController.addDropTarget(new AbstractDropTarget<Number>(findViewById(R.id.dropNumber), Number.class) {

            @Override
            public boolean onDrop(DragSource<Number> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
                Toast.makeText(DragDropTestActivity.this, "I received a number: [" + 
                        String.valueOf(source.getInfo()) + "]", Toast.LENGTH_SHORT).show();
                return true;
            }
            
        }
        );
        
        mDragController.addDropTarget(new AbstractDropTarget<String>(findViewById(R.id.dropString), String.class) {

            @Override
            public boolean onDrop(DragSource<String> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
                Toast.makeText(DragDropTestActivity.this, "I received a String: [" + source.getInfo() + "]",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            
        }
        );
        
        findViewById(R.id.dragString).setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The drag starts on the first touch-down, and returning true consumes every
                // event. A layout height of 0 makes the scroll-up threshold in DragController
                // equal to the full screen height.
                if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    mDragController.startDrag(new AbstractDragSource(view, "teststring"), DragController.DRAG_ACTION_MOVE, 0);
                return true;
            }
            
        }
        );
        findViewById(R.id.dragNumber).setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The int 1 is boxed to an Integer, which only the Number target accepts.
                if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    mDragController.startDrag(new AbstractDragSource(view, 1), DragController.DRAG_ACTION_MOVE, 0);
                return true;
            }
            
        }
        );
    }

    @Override
    protected int getTitleId() {
        return 0;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration currentService) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }
    

}
