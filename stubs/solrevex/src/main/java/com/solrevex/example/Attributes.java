// Stand-in for the SolreVex host core (not in this repository, served by no registry): the attributes of an example set with their roles; iterating gives the regular ones.
package com.solrevex.example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class Attributes implements Iterable<Attribute>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final String LABEL_NAME = "label";
	public static final String ID_NAME = "id";
	public static final String PREDICTION_NAME = "prediction";
	public static final String CONFIDENCE_NAME = "confidence";
	public static final String WEIGHT_NAME = "weight";
	public static final String CLUSTER_NAME = "cluster";

	private List<AttributeRole> roles = new ArrayList<>();

	public void addRegular(Attribute attribute) {
		roles.add(new AttributeRole(attribute));
	}

	public void add(AttributeRole role) {
		roles.add(role);
	}

	public boolean remove(Attribute attribute) {
		return roles.removeIf(role -> role.getAttribute() == attribute);
	}

	public boolean contains(Attribute attribute) {
		return getRole(attribute) != null;
	}

	public AttributeRole getRole(Attribute attribute) {
		for (AttributeRole role : roles) {
			if (role.getAttribute() == attribute) {
				return role;
			}
		}
		// a clone of an attribute of this set (same name, same column) stands for it
		for (AttributeRole role : roles) {
			if (attribute != null && role.getAttribute().getName().equals(attribute.getName())
					&& role.getAttribute().getTableIndex() == attribute.getTableIndex()) {
				return role;
			}
		}
		return null;
	}

	/** Regular attributes only. */
	@Override
	public Iterator<Attribute> iterator() {
		return view(role -> !role.isSpecial(), AttributeRole::getAttribute);
	}

	public Iterator<Attribute> allAttributes() {
		return view(role -> true, AttributeRole::getAttribute);
	}

	public Iterator<AttributeRole> allAttributeRoles() {
		return view(role -> true, role -> role);
	}

	public Iterator<AttributeRole> regularAttributes() {
		return view(role -> !role.isSpecial(), role -> role);
	}

	public Iterator<AttributeRole> specialAttributes() {
		return view(AttributeRole::isSpecial, role -> role);
	}

	/** The number of regular attributes. */
	public int size() {
		int size = 0;
		for (AttributeRole role : roles) {
			if (!role.isSpecial()) {
				size++;
			}
		}
		return size;
	}

	public int allSize() {
		return roles.size();
	}

	/** The attribute of that name, regular or special, or null. */
	public Attribute get(String name) {
		for (AttributeRole role : roles) {
			if (role.getAttribute().getName().equals(name)) {
				return role.getAttribute();
			}
		}
		return null;
	}

	public Attribute getRegular(String name) {
		for (AttributeRole role : roles) {
			if (!role.isSpecial() && role.getAttribute().getName().equals(name)) {
				return role.getAttribute();
			}
		}
		return null;
	}

	public Attribute getSpecial(String specialName) {
		for (AttributeRole role : roles) {
			if (specialName.equals(role.getSpecialName())) {
				return role.getAttribute();
			}
		}
		return null;
	}

	/** Gives the attribute the special role, taking it from any other attribute and adding it if absent. */
	public void setSpecialAttribute(Attribute attribute, String specialName) {
		for (AttributeRole role : roles) {
			if (specialName.equals(role.getSpecialName()) && role.getAttribute() != attribute) {
				role.changeToRegular();
			}
		}
		AttributeRole role = getRole(attribute);
		if (role == null) {
			role = new AttributeRole(attribute);
			roles.add(role);
		}
		role.setSpecial(specialName);
	}

	public Attribute getLabel() {
		return getSpecial(LABEL_NAME);
	}

	public void setLabel(Attribute label) {
		setSpecialAttribute(label, LABEL_NAME);
	}

	public Attribute getId() {
		return getSpecial(ID_NAME);
	}

	public Attribute getPredictedLabel() {
		return getSpecial(PREDICTION_NAME);
	}

	public void setPredictedLabel(Attribute predictedLabel) {
		setSpecialAttribute(predictedLabel, PREDICTION_NAME);
	}

	public Attribute getWeight() {
		return getSpecial(WEIGHT_NAME);
	}

	/** The roles are copied, the attributes shared. */
	@Override
	public Attributes clone() {
		Attributes clone = new Attributes();
		for (AttributeRole role : roles) {
			clone.roles.add(role.clone());
		}
		return clone;
	}

	private <T> Iterator<T> view(Predicate<AttributeRole> filter, Function<AttributeRole, T> map) {
		return new Iterator<T>() {

			private int next = advance(0);
			private int last = -1;

			private int advance(int from) {
				while (from < roles.size() && !filter.test(roles.get(from))) {
					from++;
				}
				return from;
			}

			@Override
			public boolean hasNext() {
				return next < roles.size();
			}

			@Override
			public T next() {
				last = next;
				next = advance(next + 1);
				return map.apply(roles.get(last));
			}

			@Override
			public void remove() {
				roles.remove(last);
				next--;
				last = -1;
			}
		};
	}
}
