/*
 * JAXB binding for one PlatformVerifier element: its name, its package platform name, and two
 * wrapped lists of expressions, one that recognises a platform and one that rules it out. The two
 * Pattern fields are not read from XML; code elsewhere compiles them through the setters, and
 * until then they hold a pattern that can never match.
 */
package com.zaldetra.controlm.services.server.ProvisionApi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;
import java.util.regex.Pattern;

/**
 * One platform of the platform verify file: the expressions that recognise its OS types, the ones
 * that rule an OS type out, and the compiled patterns of both (until set, patterns that match nothing).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PlatformVerifier {
    @XmlElement(name = "PlatformName")
    private String platformName;
    @XmlElement(name = "PackagePlatformName")
    private String packagePlatformName;
    /**
     * The Expressions wrapper element holds the repeated Expression children; the nested class
     * binds them.
     */
    @XmlElement(name = "Expressions")
    private ExpressionsList expressionsList;
    /**
     * The EliminateExpressions wrapper holds the repeated EliminateExpression children.
     */
    @XmlElement(name = "EliminateExpressions")
    private EliminateExpressionsList eliminateExpressionsList;
    /**
     * (?!) is an empty negative lookahead that fails at every position, so an unset verifier
     * recognises nothing; XmlTransient keeps JAXB from binding the field.
     */
    @XmlTransient
    private Pattern platformTemplatePattern = Pattern.compile("(?!)");
    /**
     * Matches nothing by the same construction, so until it is set nothing is ruled out either.
     */
    @XmlTransient
    private Pattern platformEliminateTemplatePattern = Pattern.compile("(?!)");

    public String getPlatformName() {
        return platformName;
    }

    public String getPackagePlatformName() {
        return packagePlatformName;
    }

    public ExpressionsList getExpressionsList() {
        return expressionsList;
    }

    public EliminateExpressionsList getEliminateExpressionsList() {
        return eliminateExpressionsList;
    }

    public Pattern getPlatformTemplatePattern() {
        return platformTemplatePattern;
    }

    public void setPlatformTemplatePattern(Pattern platformTemplatePattern) {
        this.platformTemplatePattern = platformTemplatePattern;
    }

    public Pattern getPlatformEliminateTemplatePattern() {
        return platformEliminateTemplatePattern;
    }

    public void setPlatformEliminateTemplatePattern(Pattern platformEliminateTemplatePattern) {
        this.platformEliminateTemplatePattern = platformEliminateTemplatePattern;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ExpressionsList {
        @XmlElement(name = "Expression")
        private List<String> expressionsList;

        public List<String> getExpressionsList() {
            return expressionsList;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EliminateExpressionsList {
        @XmlElement(name = "EliminateExpression")
        private List<String> eliminateExpressionsList;

        public List<String> getEliminateExpressionsList() {
            return eliminateExpressionsList;
        }
    }
}
