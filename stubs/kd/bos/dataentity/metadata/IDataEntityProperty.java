// Stand-in for the platform's entity property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
