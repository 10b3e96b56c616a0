/*
 * Streams Spring bean definitions into one XML file through a StAX writer opened on the given path
 * by the constructor. Callers must call startDocument first, then writeBeanDefination once per
 * bean, then endDocument, which closes the root beans element and the file. Each bean becomes a
 * bean element, and writeValue renders its property values recursively: strings and typed strings
 * become value elements, inner beans become nested bean elements, references become ref elements,
 * and managed lists and maps become list and map elements. Each reference written is looked up in
 * the source factory, and a miss either throws or is printed, depending on throwException.
 */
package com.weibo.platform.commons.spring.util;

import java.io.FileOutputStream;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.xml.XmlBeanFactory;

/**
 * Writes bean definitions out as a flat spring XML configuration.
 */
public class SpringBeanDefinationWriter {
	private XMLStreamWriter xmlWriter;
	private FileOutputStream out;
	private static final String BEAN_ELEMENT = "bean";
	private static final String PROPERTY_ELEMENT = "property";
	/**
	 * Decides whether checkRef throws on a missing reference or only prints it; nothing in this
	 * class changes it from true.
	 */
	private boolean throwException = true;

	/**
	 * The output file is opened here, so an existing file is truncated even if no bean is written
	 * later; any failure is rethrown unchecked.
	 */
	public SpringBeanDefinationWriter(String configFile) {
		try {
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			out = new FileOutputStream(configFile);
			xmlWriter = factory.createXMLStreamWriter(out, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens the root beans element, which stays open until endDocument closes it.
	 */
	public void startDocument() {
		try {
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("beans");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * writeValue also calls this for inner beans, so the bean element then nests inside the
	 * enclosing property element; a null beanName writes no id attribute.
	 */
	public void writeBeanDefination(XmlBeanFactory bf, String beanName, BeanDefinition bd) {
		try {
			// The id and class come first; every bean attribute is then copied as an XML attribute
			// using its toString value.
			xmlWriter.writeStartElement(BEAN_ELEMENT);
			if (beanName != null) {
				xmlWriter.writeAttribute("id", beanName);
			}
			if (bd.getBeanClassName() != null) {
				xmlWriter.writeAttribute("class", bd.getBeanClassName());
			}
			String[] attNames = bd.attributeNames();
			for (String attName : attNames) {
				String attValue = bd.getAttribute(attName).toString();
				xmlWriter.writeAttribute(attName, attValue);
			}
			// Each property becomes a property element holding whatever writeValue emits for its
			// value.
			PropertyValue[] properties = bd.getPropertyValues().getPropertyValues();
			for (PropertyValue property : properties) {
				writeProperty(bf, bd, property);
			}		
			xmlWriter.writeEndElement();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void writeProperty(XmlBeanFactory bf, BeanDefinition bd, PropertyValue property) throws XMLStreamException {
		xmlWriter.writeStartElement(PROPERTY_ELEMENT);
		xmlWriter.writeAttribute("name", property.getName());
		Object propertyValue = property.getValue();
		writeValue(bf, bd, propertyValue);
		xmlWriter.writeEndElement();
	}

	private void writeValue(XmlBeanFactory bf, BeanDefinition bd, Object propertyValue) throws XMLStreamException {
		// Plain strings and typed strings both end up as a value element with the raw text, so any
		// placeholders in them appear as they stand in the definition.
		if (propertyValue instanceof String || propertyValue.getClass().isPrimitive()) {
			String value = propertyValue.toString();
			writeStringValue(value);
		} else if (propertyValue instanceof TypedStringValue) {
			TypedStringValue typedValue = (TypedStringValue) propertyValue;
			String value = typedValue.getValue();
			writeStringValue(value);
		} else if (propertyValue instanceof BeanDefinitionHolder) {
			BeanDefinitionHolder holder = (BeanDefinitionHolder) propertyValue;
			writeBeanDefination(bf, holder.getBeanName(), holder.getBeanDefinition());
		} else if(propertyValue instanceof RuntimeBeanReference) {
			RuntimeBeanReference ref = (RuntimeBeanReference) propertyValue;
			writeRefValue(bf, bd, ref);
		} else if(propertyValue instanceof ManagedList) {
			ManagedList list = (ManagedList) propertyValue;
			xmlWriter.writeStartElement("list");
			// Each element of the list is written through the same dispatch, so nested lists,
			// maps, refs and inner beans are all handled.
			for (Object object : list) {
				writeValue(bf, bd, object);
			}
			xmlWriter.writeEndElement();
		} else if(propertyValue instanceof ManagedMap) {
			ManagedMap map = (ManagedMap) propertyValue;
			xmlWriter.writeStartElement("map");
			for (Object o : map.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				// Map keys must be TypedStringValue; the cast fails for any other key type.
				TypedStringValue key = (TypedStringValue) e.getKey();
				Object value = e.getValue(); 
				xmlWriter.writeStartElement("entry");
				xmlWriter.writeAttribute("key", key.getValue());
				// A reference value becomes a value-ref attribute on the entry, written straight
				// after the entry starts, instead of a nested ref element; it is still checked
				// against the factory.
				if (value instanceof RuntimeBeanReference) {
					RuntimeBeanReference ref = (RuntimeBeanReference) value;
					xmlWriter.writeAttribute("value-ref", ref.getBeanName());
					checkRef(bf, bd, ref);
				} else {
					writeValue(bf, bd, value);
				}
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
		} else {
			// The fallback writes toString as a value attribute on whichever element is open at
			// that point, such as the enclosing property element.
			System.out.println("WARN: unknow type " + propertyValue.getClass().getName());
			String value = propertyValue.toString();
			xmlWriter.writeAttribute("value", value);
		}
	}

	private void writeStringValue(String value) throws XMLStreamException {
		xmlWriter.writeStartElement("value");
		xmlWriter.writeCharacters(value);
		xmlWriter.writeEndElement();
	}

	/**
	 * Emits an empty ref element naming the bean, then checks that the name exists in the same
	 * factory.
	 */
	private void writeRefValue(XmlBeanFactory bf, BeanDefinition bd, RuntimeBeanReference ref) throws XMLStreamException {
		xmlWriter.writeStartElement("ref");
		xmlWriter.writeAttribute("bean", ref.getBeanName());
		xmlWriter.writeEndElement();
		checkRef(bf, bd, ref);
	}

	private void checkRef(XmlBeanFactory bf, BeanDefinition bd, RuntimeBeanReference ref) {
		// A name passes if the factory defines it or reports at least one alias for it; the
		// message names the resource that holds the referring bean.
		if (!bf.containsBeanDefinition(ref.getBeanName()) && bf.getAliases(ref.getBeanName()).length == 0) {
			String msg = "ERROR " + bd.getResourceDescription() + " depends " + ref.getBeanName() + " MISS";
			if (throwException) {
				throw new RuntimeException(msg);
			} else {
				System.out.println(msg);
			}
		}
	}

	public void endDocument() {
		try {
			// Closes the beans element opened by startDocument, so this must run exactly once,
			// after all beans have been written.
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Closing the XML writer leaves the file stream open.
			IOUtils.closeQuietly(out);
		}
	}
}
