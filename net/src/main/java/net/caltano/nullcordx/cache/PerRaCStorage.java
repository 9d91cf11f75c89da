/*
 * Holds one value per (row, column) cell of a 1-based grid and fills missing cells in parallel.
 * Callers build StorageComputeTask objects with createTasks, submit them to a ForkJoinPool, then
 * collect the results with loadFutureTasks, which writes each one into the grid. loadNow and
 * loadAt run these steps in that order. The LoadHandler computes each cell and may be called from
 * several pool threads at once.
 */
package net.caltano.nullcordx.cache;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.caltano.nullcordx.antibot.captcha.painter.MapCanvasConstants;

public class PerRaCStorage<T> {

  private final T[][] data;
  private final int minRows;
  private final int maxRows;
  private final int minColumns;
  private final int maxColumns;

  public PerRaCStorage(Class<T> clazz, int minRows, int maxRows, int minColumns, int maxColumns) {
    if (minRows > maxRows) {
      throw new IllegalArgumentException("minRows: " + minRows + " > maxRows: " + maxRows);
    }
    if (minColumns > maxColumns) {
      throw new IllegalArgumentException("minColumns: " + minColumns + " > maxColumns: " + maxColumns);
    }
    this.minRows = minRows;
    this.maxRows = maxRows;
    this.minColumns = minColumns;
    this.maxColumns = maxColumns;
    // The array is sized by the maxima, so cells below minRows or minColumns exist but stay null
    // unless set.
    this.data = (T[][]) Array.newInstance(clazz, maxRows, maxColumns);
  }

  public void loadNow(ForkJoinPool executor, LoadHandler<T> handler) {
    loadAt(minRows, maxRows, minColumns, maxColumns, executor, handler);
  }

  public List<StorageComputeTask> createTasks(int minRows, int maxRows, int minColumns,
      int maxColumns,
      LoadHandler<T> handler) {
    List<StorageComputeTask> tasks = new ArrayList<>();
    // Cell (1, 1) is always queued first, even if it is already loaded or outside the given range;
    // the check below keeps it from being queued twice.
    tasks.add(new StorageComputeTask(1, 1, handler));
    for (int i = minRows; i <= maxRows; i++) {
      for (int j = minColumns; j <= maxColumns; j++) {
        var value = getDataByRaC(i, j);
        // Only empty cells get a task, and an index outside 1 to the maximum makes getDataByRaC
        // throw.
        if (value == null && (i != 1 || j != 1)) {
          tasks.add(new StorageComputeTask(i, j, handler));
        }
      }
    }

    return tasks;
  }

  /**
   * get blocks until each task finishes, so the tasks must already be submitted, as loadAt does.
   * Results are stored in list order; a failure stops the loop and is rethrown wrapped in a
   * RuntimeException, and cells stored before it are kept.
   */
  public void loadFutureTasks(List<StorageComputeTask> tasks) {
    try {
      for (var task : tasks) {
        var computed = task.get();
        this.setData(computed.getRows(), computed.getColumns(), computed.getData());
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void loadAt(int minRows, int maxRows, int minColumns, int maxColumns,
      ForkJoinPool executor, LoadHandler<T> handler) {

    var tasks = createTasks(minRows, maxRows, minColumns, maxColumns, handler);
    for (var task : tasks) {
      executor.execute(task);
    }
    loadFutureTasks(tasks);
  }

  public void setData(int rows, int columns, T value) {
    checkBounds(rows, columns);
    // Indices are 1-based, so row 1, column 1 maps to data[0][0].
    data[rows - 1][columns - 1] = value;
  }

  // Each row/column cell covers 128 pixels
  public T getDataByRaCWithPixels(int width, int height) {
    // Uses integer division, with width as the row and height as the column. A width below one
    // cell yields row 0, which checkBounds rejects.
    return getDataByRaC(width / MapCanvasConstants.WIDTH,
        height / MapCanvasConstants.HEIGHT);
  }

  public T getDataByRaC(int rows, int columns) {
    checkBounds(rows, columns);
    return data[rows - 1][columns - 1];
  }

  public List<T> getAllData() {
    // Collects non-null cells row by row, so empty cells are left out rather than returned as
    // null.
    List<T> values = new ArrayList<>();
    for (var subData : data) {
      if (subData == null) {
        continue;
      }
      for (var value : subData) {
        if (value == null) {
          continue;
        }
        values.add(value);
      }
    }
    return values;
  }

  /**
   * Only the upper bounds are checked against the grid size; minRows and minColumns are not
   * enforced here.
   */
  private void checkBounds(int rows, int columns) {
    if (rows < 1 || columns < 1) {
      throw new IndexOutOfBoundsException("rows: " + rows + " < 1 || columns: " + columns + " < 1");
    }
    if (rows > maxRows || columns > maxColumns) {
      throw new IndexOutOfBoundsException(
          "rows: " + rows + " > " + maxRows + " || columns: " + columns + " > " + maxColumns);
    }
  }

  @Data
  public final class StorageData {

    /**
     * Equality and hash code use only row and column, so two results for the same cell compare
     * equal whatever their values.
     */
    @EqualsAndHashCode.Exclude
    private final T data;
    private final int rows;
    private final int columns;

    public StorageData(T data, int rows, int columns) {
      this.data = data;
      this.rows = rows;
      this.columns = columns;
    }
  }

  public class StorageComputeTask extends RecursiveTask<StorageData> {

    private final int row;
    private final int column;
    private final LoadHandler<T> loadHandler;

    /**
     * Runs on a pool thread and tags the loaded value with its cell.
     */
    @Override
    protected StorageData compute() {
      return new StorageData(
          loadHandler.load(row, column), row, column
      );
    }

    public StorageComputeTask(int row, int column, LoadHandler<T> loadHandler) {
      this.row = row;
      this.column = column;
      this.loadHandler = loadHandler;
    }
  }

  public interface LoadHandler<T> {

    T load(int row, int column);
  }
}
