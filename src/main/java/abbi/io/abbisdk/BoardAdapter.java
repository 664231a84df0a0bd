/*
 * Supplies a RecyclerView with one item per cell of a NodeGrid, turning each flat position into a
 * column x = position % columns and a row y = position / columns. getItemViewType marks
 * ArrowObject cells as type 1 and everything else as type 0. onCreateViewHolder builds an
 * ObjectCellView holder for type 1 and a StepView holder otherwise. onBindViewHolder then gives
 * the cell to the matching view. The one click listener passed in is shared by every view the
 * adapter creates.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private NodeGrid grid;
    private StepView.OnStepClickListener listener;

    public BoardAdapter(Context context, NodeGrid grid, StepView.OnStepClickListener listener) {
        this.context = context;
        this.grid = grid;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null grid reports zero items, so the RecyclerView asks for no positions at all.
        return grid != null ? grid.getCellCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        int columns = grid.getColumns();
        // With 4 columns, position 9 gives x = 9 % 4 = 1 and y = 9 / 4 = 2, so the grid is walked
        // row by row.
        int x = position % columns;
        int y = position / columns;
        // The cells array is indexed column first, then row.
        DirectionState cell = grid.getCells()[x][y];
        if(cell != null) {
            if(cell instanceof PromotionCell) return 0;
            else if(cell instanceof ArrowObject) return 1;
        }
        // Empty cells and other DirectionState types fall back to type 0 and get a StepView
        // holder.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(grid != null) {
            int columns = grid.getColumns();
            int x = position % columns;
            int y = position / columns;
            DirectionState cell = grid.getCells()[x][y];
            if (cell != null) {
                // Binding needs both the cell type and the holder type to match; in any other case
                // the holder is left as it was.
                if (cell instanceof PromotionCell && holder instanceof PromotionViewHolder) {
                    PromotionCell c = (PromotionCell) cell;
                    ((PromotionViewHolder) holder).getView().setObject(c);
                } else if (cell instanceof ArrowObject && holder instanceof ObjectViewHolder) {
                    ((ObjectViewHolder) holder).getView().setCurrentObject((ArrowObject) cell);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch(viewType) {
            case 0:
                vh = new PromotionViewHolder(new StepView(context, listener));
                break;
            case 1:
                vh = new ObjectViewHolder(new ObjectCellView(context, listener));
                break;
            // Unknown view types are built the same way as type 0.
            default:
                vh = new PromotionViewHolder(new StepView(context, listener));
                break;
        }
        return vh;
    }

    public class PromotionViewHolder extends RecyclerView.ViewHolder {

        private StepView view;

        PromotionViewHolder(StepView itemView) {
            super(itemView);
            view = itemView;
        }

        StepView getView() {
            return view;
        }
    }

    public class ObjectViewHolder extends RecyclerView.ViewHolder {

        private ObjectCellView view;

        ObjectViewHolder(ObjectCellView itemView) {
            super(itemView);
            view = itemView;
        }

        ObjectCellView getView() {
            return view;
        }
    }
}
