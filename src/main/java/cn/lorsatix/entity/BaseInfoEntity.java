package cn.lorsatix.entity;

import java.util.Map;

/**
 * Base for entities that can turn themselves into a map.
 */
public abstract class BaseInfoEntity extends BaseEntity {

	public abstract Map<?, ?> toMap();
}
