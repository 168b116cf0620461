// Stand-in for the platform's model of a tree list's tree: the node in focus (a String id).
package kd.bos.list;

public interface ITreeModel {

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);
}
