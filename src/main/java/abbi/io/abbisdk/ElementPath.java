/*
 * Holds a view's location as an ordered list of PathNode steps plus an optional list of integer
 * indexes. A path is built directly or from JSON, and toJson writes it back under the same nodes
 * and indexPath keys. equals compares two paths step by step, and calling setCompareByIndex
 * beforehand changes how each step is matched.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementPath {

    private List<PathNode> nodes;
    private List<Integer> indexPath;
    /**
     * Read only by equals; it defaults to false, which makes every step go through
     * PathNode.equals.
     */
    private boolean compareByIndex;

    public ElementPath(List<PathNode> nodes, List<Integer> indexPath) {
        this.nodes = nodes;
        this.indexPath = indexPath;
    }

    public ElementPath(JSONObject json) {
        try {

            PathNode pathNode;
            nodes = new ArrayList<>();
            JSONArray jsonNodes = json.optJSONArray("nodes");
            if (jsonNodes != null) {
                for (int i = 0; i < jsonNodes.length(); i++) {
                    JSONObject jsonNode = jsonNodes.optJSONObject(i);
                    // Array entries that are not objects are skipped, so the node count can be
                    // lower than the array length.
                    if (jsonNode != null) {
                        pathNode = new PathNode(jsonNode);
                        nodes.add(pathNode);

                    }
                }
            }

            JSONArray jsonIndexPath = json.optJSONArray("indexPath");
            // When indexPath is absent the list stays null, and toJson then leaves that key out.
            if (jsonIndexPath != null) {
                indexPath = new ArrayList<>();
                for (int i = 0; i < jsonIndexPath.length(); i++) {

                    indexPath.add(jsonIndexPath.optInt(i));

                }
            }

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            if (nodes != null) {
                JSONArray jsonNodes = new JSONArray();
                for (PathNode node : nodes) {
                    jsonNodes.put(node.toJson());
                }
                json.put("nodes", jsonNodes);
            }

            if (indexPath != null) {
                JSONArray jsonIndexPath = new JSONArray();
                for (Integer i : indexPath) {
                    jsonIndexPath.put(i);
                }
                json.put("indexPath", jsonIndexPath);
            }
            return json;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            // Callers get null rather than a partly built object when writing the JSON throws.
            return null;
        }
    }

    public void setCompareByIndex(boolean compareByIndex) {
        this.compareByIndex = compareByIndex;
    }

    public List<PathNode> getNodes() {
        return nodes;
    }

    public List<Integer> getIndexPath() {
        return indexPath;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementPath)) return false;
        List<PathNode> nodesToCompare = ((ElementPath) obj).getNodes();
        if (nodesToCompare.size() != getNodes().size()) {
            return false;
        }

        // With compareByIndex set, a step whose indexes match is accepted without checking class
        // names; otherwise PathNode.equals must hold, and it compares both index and class name.
        // Example: steps (2, "A") and (2, "B") pass when compareByIndex is true and fail when it
        // is false.
        for (int i = 0; i < nodesToCompare.size(); i++) {
            if (!compareByIndex || nodes.get(i).getIndex() != nodesToCompare.get(i).getIndex()) {
                if (!nodesToCompare.get(i).equals(nodes.get(i))) return false;
            }
        }
        return true;
    }
}
