package FlowListViewController;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.util.Callback;

/**
 * Controller of /fxml/controls/flow_list_view.fxml: shows its items as nodes made by the cell
 * factory, wrapped in a FlowPane inside a ScrollPane. The nodes are rebuilt whenever the list
 * changes and on refresh().
 */
public class FlowListView<T> implements Initializable {
    @FXML
    private ScrollPane flow_list_scroll_pane;
    @FXML
    private FlowPane flow_list_pane;

    private final ObservableList<T> items = FXCollections.observableArrayList();
    private Callback<T, Node> cellFactory;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Every change, even to one item, rebuilds all nodes, so a cell must not hold state that
        // has to outlive an update.
        items.addListener((ListChangeListener<T>) change -> refresh());
        // The scroll pane takes key focus when the free space between the nodes is clicked.
        flow_list_scroll_pane.setOnMousePressed(event -> flow_list_scroll_pane.requestFocus());
    }

    public ObservableList<T> getItems() {
        return items;
    }

    public void setCellFactory(Callback<T, Node> cellFactory) {
        this.cellFactory = cellFactory;
        // The factory must be set before the items change: cellFactory::call throws
        // NullPointerException on a null factory, even for an empty list.
        refresh();
    }

    public void refresh() {
        // The focus owner is read before the nodes are replaced; with no scene yet there is
        // nothing to restore.
        Node focusOwner = flow_list_pane.getScene() == null ? null : flow_list_pane.getScene().getFocusOwner();
        flow_list_pane.getChildren().setAll(items.stream().map(cellFactory::call).collect(Collectors.toList()));
        // A focused card is replaced as well: the scroll pane takes the key focus back, so the keys
        // still reach the handlers set on it.
        if (focusOwner != null && focusOwner.getScene() == null) {
            flow_list_scroll_pane.requestFocus();
        }
    }

    public ScrollPane getScrollPane() {
        return flow_list_scroll_pane;
    }
}
