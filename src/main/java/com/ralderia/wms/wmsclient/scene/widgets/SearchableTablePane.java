/*
 * Shows a model table with a search field stacked over its top-right corner, which starts hidden
 * and is shown or hidden by the key mapped to the "articlesearch" action. Typing in the field does
 * not filter rows: each change refreshes the table, and the row factory adds a highlight style
 * class to rows whose product article number contains the text. Otherwise a row's id comes from
 * the item's getColor result, plus "-selected" while the item is selected. Each row also gets a
 * right-click menu to edit the item's product, copy the first selected cell or close. The row
 * factory is installed only by init, and the items list is null until init or setItems is called.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.common.model.ComparisonOfBalances;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.ControlListItemInventory;
import com.ralderia.wms.common.model.Correction;
import com.ralderia.wms.common.model.CorrectionItem;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.OrderItemMoving;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ProductSummary;
import com.ralderia.wms.common.model.StatementOfProductInStorageArea;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskOrderItemExpense;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.KeyboardConfig;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ModelTableController;
import com.ralderia.wms.wmsclient.net.request.ProductEditDialogRequestHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Pane that includes {@link ModelTable}
 *
 * Keyboard shortcuts (from the keyboard configuration):
 * - action "articlesearch" - show/hide search text field (search by article number).
 *
 * Table row context menu:
 * - open product edit dialog for selected item.
 * - copy cell content to clipboard.
 * - close context menu.
 *
 *
 *
 * @param <T> Model item (domain model-class)
 */
public class SearchableTablePane<T> extends StackPane {
	
	/**
	 * Used only to log the keyboard mapping that matched a key press.
	 */
	private final Logger logger = LoggerFactory.getLogger(SearchableTablePane.class);

	private final ModelTable<T> modelTable;
	 
	/**
	 * Its visibility is the only show/hide state of the search; its text drives the row highlight.
	 */
	private final TextField tfSearchProductByArticle;

	/**
	 * Null until init or setItems runs. The empty list made by init is not given to the table, so
	 * only setItems changes what the table shows.
	 */
	private ObservableList<T> observableList;

	/**
	 * See {@link #init(ModelMetaData, ModelTableController, boolean)}.
	 * @param metaData
	 * @param controller
	 */
	public void init(ModelMetaData metaData, ModelTableController controller) {
		init(metaData, controller, false);
	}

	/**
	 * Initialisation table pane components:
	 * - enable pop-up context menu for table
	 * - enable built-in table row highlight for search by article number
	 * - initialise internal observable items list
	 * @param metaData
	 * @param controller
	 * @param disabled
	 */
	public void init(ModelMetaData metaData, ModelTableController controller, boolean disabled) {
		// The table is initialised before the row factory is installed, so the factory set below
		// is the one that stays on the table.
		modelTable.init(metaData, controller, disabled);
		modelTable.setEditProduct(true); 
		// Each call installs a new factory, so calling init again rebuilds every row and its
		// context menu.
		setRowFactory();  
		
		observableList = FXCollections.observableArrayList(new ArrayList<T>()); 
	}

	/**
	 * 
	 * Constructor. 
	 * Assembly current pane with child components (Text Field for searching by article number).
	 * Add child action handlers:
	 * 	- pressed some key
	 * 	- search text changed (refreshes the table)
	 * 
	 */
	public SearchableTablePane() {
		this.modelTable = new ModelTable<T>();
		
		this.tfSearchProductByArticle = new TextField();
		// Not visible and not managed, so the hidden field takes no layout space and gets no
		// clicks.
		tfSearchProductByArticle.setVisible(false);
        tfSearchProductByArticle.setManaged(false);

        tfSearchProductByArticle.setPrefWidth(200);
        tfSearchProductByArticle.setMaxWidth(200);

        StackPane.setAlignment(tfSearchProductByArticle, Pos.TOP_RIGHT);
        StackPane.setMargin(tfSearchProductByArticle, new Insets(20, 10, 10, 10));
        
        // StackPane draws later children on top, so the field overlays the table instead of
        // pushing it aside.
        getChildren().addAll(modelTable, tfSearchProductByArticle);
        
        // The handler is set on both nodes, so the shortcut works whether focus is in the table or
        // in the field.
        modelTable.setOnKeyPressed(this::handleKeyPress);
        tfSearchProductByArticle.setOnKeyPressed(this::handleKeyPress);

		// The field does not filter rows. Each text change refreshes the table so the row factory
		// recomputes the highlight. Added once here, so a repeated init adds no second listener.
		tfSearchProductByArticle.textProperty().addListener((observable, oldValue, newValue) -> {
            modelTable.refresh();
        });
	}

	/**
	 * 
	 * Get {@link ModelTable} 
	 * 
	 * @return {@link ModelTable} 
	 */
	public ModelTable<T> getModelTable() {
		return modelTable;
	}

	/**
	 * Function provides access to the internal observable items list.
	 *  
	 * @return {@link ObservableList} 
	 */
	public ObservableList<T> getItems() {
		return observableList;
	}
	
	/**
	 * Sets all table row items from a simple list.
	 * The internal observable list is replaced by a new one and plugged to {@link ModelTable}.
	 * 
	 * @param newItems {@link List} of type &lt;T&gt;
	 */
	public void setItems(List<T> newItems) {
		// The elements are copied into a new observable list, so later changes to newItems do not
		// reach the table, while changes made through getItems do.
		observableList = FXCollections.observableArrayList(newItems);
		modelTable.setItems(observableList);
	}

	/**
	 * Removes all items of the table view.
	 * If the observable list contains items, they are removed from the observable list
	 * and from the items list of {@link ModelTable}.
	 * 
	 */
	public void clear() {
		// The null check covers a call made before init or setItems.
		if (observableList != null && observableList.size() > 0) {
			observableList.clear();
			// After setItems both names point to the same list, so this second clear finds it
			// already empty. It only matters when init created a list the table does not use.
			modelTable.getItems().clear();
		}		
	}

	/**
	 * Forces {@link ModelTable} to recreate all of its graphical elements, which it does
	 * lazily as an optimization.
	 * This is basically a wrapper for `modelTable.refresh()`.
	 */
	public void refresh() {
		modelTable.refresh();
	}

	/**
	 * Gets the list of sorted columns of {@link ModelTable}.
	 * 
	 * @return {@link List} of columns sorting as {@link String}
	 */
	public List<String> getSort() {
		return modelTable.getSort();
	}

	/**
	 * 
	 * Set action handler for {@link ModelTable}.
	 * This handler processes mouse click on some table row.
	 * 
	 * @param handler
	 */
	public void setOnMouseClickedHandler(EventHandler<? super MouseEvent> handler) {
		modelTable.setOnMouseClicked(handler);
	}
	
    /**
     * Finds the product behind a row item and returns its article number in lower case. For
     * example, a Product with article "AB-12" gives "ab-12". ControlListItemInventory is tested
     * before ControlListItem, so an item that is both uses the first branch.
     */
    private String getArticleFromItem(T item) {
        Product p = null;
        if (item instanceof Product) 
        		p = (Product) item;
        else if (item instanceof OrderItem) 
        		p = ((OrderItem) item).getProduct();
        else if (item instanceof TaskOrderItem)
        		p = ((TaskOrderItem) item).getProduct();
        else if (item instanceof PickListItemExpense)
    		p = ((PickListItemExpense) item).getProduct();
        else if (item instanceof TaskOrderItemExpense)
    		p = ((TaskOrderItemExpense) item).getProduct();
        else if (item instanceof StatementOfProductInStorageArea)
    		p = ((StatementOfProductInStorageArea) item).getProduct();
        else if (item instanceof EntityItem)
    		p = ((EntityItem) item).getProduct();
        else if (item instanceof PickListItem)
    		p = ((PickListItem) item).getProduct();
        else if (item instanceof ComparisonOfBalances)
    		p = ((ComparisonOfBalances) item).getProduct();
        else if (item instanceof ProductSummary)
    		p = ((ProductSummary) item).getProduct();
        else if (item instanceof Correction)
    		p = ((Correction) item).getProduct();
        else if (item instanceof ControlListItemInventory)
    		p = ((ControlListItemInventory) item).getFinishProduct();
        else if (item instanceof ControlListItem)
    		p = ((ControlListItem) item).getFinishProduct();
        else if (item instanceof OrderItemMoving)
    		p = ((OrderItemMoving) item).getProduct();
        else if (item instanceof CorrectionItem)
    		p = ((CorrectionItem) item).getProduct();
        // An item of no listed type leaves p null, and a null article number also throws. Both
        // exceptions reach the catch in updateItem, so that row is simply not styled.
        return p.getArticleNumber().toLowerCase();
    }

    private void handleKeyPress(KeyEvent keyEvent) {
    		// Mappings are checked in list order, and the break means only the first matching
    		// combination fires its action.
    		final List<KeyboardConfig.KeyboardMapping> kbdmap = Settings.getInstance().getKeyboardConfig().getKeyboardMappingList();
        for (int i = 0; i < kbdmap.size(); i++) {
        		if (kbdmap.get(i).getKeyCombination().match(keyEvent)) {
        			logger.debug(kbdmap.get(i).toString());
        			handleAction(kbdmap.get(i).getActionId());
                break;
            }
        }
    }

    private void handleAction(String action) {
    		// Any other action id is ignored here.
    		if (action.equals("articlesearch")) {
            handleSearchProductByArticle();
            return;
        }
    }

    private void handleSearchProductByArticle() {
        // Each press flips the state: hidden becomes shown and shown becomes hidden.
        final boolean show = !tfSearchProductByArticle.isVisible();
        tfSearchProductByArticle.setVisible(show);
        tfSearchProductByArticle.setManaged(show);
        if (show) {
        		// Clearing fires the text listener and refreshes the table, which removes old
        		// highlights. Hiding keeps the text, so highlights stay until the field is shown
        		// again.
        		tfSearchProductByArticle.clear();
            tfSearchProductByArticle.requestFocus();
            tfSearchProductByArticle.selectAll();
        }
    }

    @SuppressWarnings("unchecked")
	protected void setRowFactory() {
		// Called for each row cell the table creates. Each row gets its own anonymous TableRow and
		// its own context menu.
		modelTable.setRowFactory(t -> {
	        TableRow<T> row = new TableRow<T>() {
	            @Override
	            protected void updateItem(T item, boolean empty) {
                // The super call runs first so getItem, isEmpty and getTableView reflect the new
                // content.
                super.updateItem(item, empty);

                // Reset the search highlight style class
                getStyleClass().removeAll("highlight-table-row");
                // Rows are reused for different items, so the style class and id are cleared
                // before the new state is applied.
                setId("");

                if ((item != null) && (!empty)) {
                    Method method;
                    String color = null;
					try {
						Class<?> cls = item.getClass(); 
	                    // getMethod finds only public methods. If the item's class has no public
	                    // getColor, the exception is ignored and color stays null, so the row gets
	                    // no colour id.
	                    method = cls.getMethod("getColor");
	                    color = (String) method.invoke(item);
					} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
						;
					}
					
					String searchStr = tfSearchProductByArticle.getText();
					if (searchStr != null && !searchStr.isEmpty()) {
                		try {
                			String article = getArticleFromItem(item);
                			// Both sides are lower case, so the match ignores case. For example,
                			// the text "X7" becomes "x7" and matches the article "abx7".
                			if (article.contains(searchStr.toLowerCase())) {
                				// Highlight rows whose article number matches the search text
                				getStyleClass().add("highlight-table-row");
                			} else {
	                			// A matching row gets only the highlight class and keeps the empty
	                			// id. Rows that do not match fall back to their colour ids.
	                			if (getTableView().getSelectionModel().getSelectedItems().contains(item)) {
		    						if (color != null) {
		    							setId(color + "-selected");
		    						} else {
	                	  				setId("");
		    						}
	            					} else {
	    							if (color != null) {
	    								setId(color);
	    							} else {
		    							setId("");
	    							}
	            					}
                			}
                		} catch (Exception e) { 
                			; 
                		}
                	} else {
    					// Without search text, a selected item with color "red" gets id
    					// "red-selected", an unselected one gets "red", and an item with no colour
    					// gets an empty id.
    					if (getTableView().getSelectionModel().getSelectedItems().contains(item)) {
    						if (color != null) {
    							setId(color + "-selected");
    						} else {
		    							setId("");
    						}
    					} else {
						if (color != null) {
							setId(color);
						} else {
    							setId("");
						}
    					}
                	}
            } else {
					// Empty rows also drop any inline style, so a reused row shows nothing from
					// its previous item.
					setStyle("");
					setId("");
				}
            }     

            @Override
            public void updateSelected(boolean selected) {
                super.updateSelected(selected);
                // updateItem is re-run after each selection change so the "-selected" id follows
                // the selection without waiting for a table refresh.
                updateItem(getItem(), isEmpty());
            }
	        };
	        
            ContextMenu contextMenu = new ContextMenu();
            
            MenuItem copyItem = new MenuItem(Translation.translate("buttontype.copy"));
            MenuItem closeItem = new MenuItem(Translation.translate("buttontype.close"));
            copyItem.setOnAction(event -> {
            		if (!row.isEmpty()) {
            			TableView<T> tv = row.getTableView();
            			if (!tv.getSelectionModel().getSelectedCells().isEmpty()) {
            	        		// Only the first selected cell is copied, even when several cells
            	        		// are selected.
            	        		final TablePosition<?,?> position = tv.getSelectionModel().getSelectedCells().get(0);
            	        		// A negative column index means the position names no column, so
            	        		// nothing is copied.
            	        		if (position.getColumn() >= 0) {
            	        			// The index counts visible leaf columns, so it is resolved
            	        			// against those and not against the top-level column list.
            	        			TableColumn<T,?> column = tv.getVisibleLeafColumn(position.getColumn());
            	        			Object cellData = column.getCellData(position.getRow());
            	        			// A null cell value is copied as an empty string rather than
            	        			// the text "null".
            	        			String cellText = cellData == null ? "" : cellData.toString();
            	        			
            	        			Clipboard clipboard = Clipboard.getSystemClipboard();
            	        			ClipboardContent content = new ClipboardContent();
            	        			content.putString(cellText);
            	        			clipboard.setContent(content);
            	        		}
            			}
            			// The selection is cleared whether or not anything was copied, as long as
            			// the row is not empty.
            			tv.getSelectionModel().clearSelection();
            		}
            		contextMenu.hide();
            } );
            closeItem.setOnAction(event -> { contextMenu.hide(); } );
            
            MenuItem editProductItem = new MenuItem(Translation.translate("buttontype.editproduct"));
            editProductItem.setOnAction(event -> {
            		if (!row.isEmpty()) {
	            		TableView<T> tv = row.getTableView();
	            		if (!tv.getSelectionModel().isEmpty()) {
	            			Product p = null;
	            			// The product is taken from the selection model's selected item, not
	            			// from this row's own item.
	            			Object selected = tv.getSelectionModel().getSelectedItem();
	            			if (selected instanceof Product) {
	            				p = (Product) selected;
	            			} else if (selected instanceof OrderItem) {
                					p = ((OrderItem) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected instanceof TaskOrderItemExpense) {
	                			p = ((TaskOrderItemExpense) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected instanceof TaskOrderItem) {
	                			p = ((TaskOrderItem) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected instanceof PickListItemExpense) {
	                			p = ((PickListItemExpense) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected  instanceof StatementOfProductInStorageArea) {
	                			p = ((StatementOfProductInStorageArea) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected  instanceof EntityItem) {
	                			p = ((EntityItem) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected  instanceof PickListItem) {
	                			p = ((PickListItem) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected instanceof ComparisonOfBalances) {
	            				p = ((ComparisonOfBalances) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected instanceof ProductSummary) {
	            				p = ((ProductSummary) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected instanceof ControlListItemInventory) {
	            				p = ((ControlListItemInventory) tv.getSelectionModel().getSelectedItem()).getFinishProduct();
	            			} else if (selected instanceof ControlListItem) {
	            				// For ControlListItem this menu takes the start product, while the
	            				// article search uses the finish product.
	            				p = ((ControlListItem) tv.getSelectionModel().getSelectedItem()).getStartProduct();
	            			} else if (selected instanceof Correction) {
	            				p = ((Correction) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected instanceof OrderItemMoving) {
	            				p = ((OrderItemMoving) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			} else if (selected instanceof CorrectionItem) {
	            				p = ((CorrectionItem) tv.getSelectionModel().getSelectedItem()).getProduct();
	            			}
	            			// A selected item of no listed type leaves p null, and no dialog is
	            			// created.
	            			if (p != null)
	            				new ProductEditDialogRequestHandler(null, p.getId(), "P");
	            		}
            		}
            		contextMenu.hide();
            	});
            
            contextMenu.getItems().addAll(editProductItem, copyItem, closeItem);

            row.setOnMouseClicked(event -> {
                // The menu opens only on a secondary-button click over a non-empty row, at the
                // pointer's screen position.
                if (!row.isEmpty() && event.getButton() == MouseButton.SECONDARY) {
                		contextMenu.show(row, event.getScreenX(), event.getScreenY());
                }
            });    

	        return row;
		});
	}
	
}
