-- The external alerts stream (SaaS modes), run at every start (spring.sql.init).
-- Its state: one row, the JSON of AlertsServiceState.
CREATE TABLE IF NOT EXISTS alerts_service_state (
    id INT PRIMARY KEY,
    state VARCHAR(4000) NOT NULL
);

-- The JSON template of each alert type ('' for the template set without a type).
CREATE TABLE IF NOT EXISTS alerts_templates (
    alert_type VARCHAR(255) PRIMARY KEY,
    template VARCHAR(4000) NOT NULL
);

-- The alert events that the platform stores until the listener acknowledges them; alert_fields
-- is a JSON object of the alert's fields, such as {"alert_id": "101", "message": "Job failed"}.
CREATE TABLE IF NOT EXISTS alert_events (
    id INT AUTO_INCREMENT PRIMARY KEY,
    event_type VARCHAR(255),
    event_time TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
    alert_fields VARCHAR(4000) DEFAULT '{}' NOT NULL
);
