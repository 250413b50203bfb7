// Shows the figures that data.js defines: playerCountData, playerPlaytimeData and serverStats.

function formatDuration(seconds) {
    const hours = Math.floor(seconds / 3600);
    const minutes = Math.floor((seconds % 3600) / 60);
    return hours + "h " + minutes + "m";
}

function showStats() {
    document.getElementById("current-players").textContent = serverStats.currentPlayerCount;
    document.getElementById("total-playtime").textContent = formatDuration(serverStats.totalPlaytime);
    document.getElementById("peak-players").textContent = serverStats.peakPlayerCount;
    document.getElementById("peak-date").textContent = serverStats.peakPlayerDate;
    document.getElementById("last-restart").textContent = new Date(serverStats.lastRestartTime).toLocaleString();
}

function svgElement(name, attributes, text) {
    const element = document.createElementNS("http://www.w3.org/2000/svg", name);
    for (const key in attributes) {
        element.setAttribute(key, attributes[key]);
    }
    if (text !== undefined) {
        element.textContent = text;
    }
    return element;
}

function drawPlayerCountChart() {
    const width = 800, height = 300, left = 40, right = 20, top = 20, bottom = 40;
    const points = playerCountData.map(entry => ({ time: new Date(entry.time).getTime(), count: entry.count }));
    const firstTime = Math.min(...points.map(p => p.time));
    const lastTime = Math.max(...points.map(p => p.time));
    const maxCount = Math.max(1, ...points.map(p => p.count));
    const x = time => lastTime === firstTime ? (left + width - right) / 2
        : left + (time - firstTime) / (lastTime - firstTime) * (width - left - right);
    const y = count => height - bottom - count / maxCount * (height - top - bottom);

    const svg = svgElement("svg", { viewBox: "0 0 " + width + " " + height });
    svg.appendChild(svgElement("line", { x1: left, y1: y(0), x2: width - right, y2: y(0), stroke: "#999" }));
    svg.appendChild(svgElement("line", { x1: left, y1: top, x2: left, y2: y(0), stroke: "#999" }));
    svg.appendChild(svgElement("text", { x: left - 8, y: y(0) + 4, "text-anchor": "end" }, "0"));
    svg.appendChild(svgElement("text", { x: left - 8, y: y(maxCount) + 4, "text-anchor": "end" }, maxCount));
    svg.appendChild(svgElement("text", { x: left, y: height - 12 }, new Date(firstTime).toLocaleString()));
    svg.appendChild(svgElement("text", { x: width - right, y: height - 12, "text-anchor": "end" },
        new Date(lastTime).toLocaleString()));
    svg.appendChild(svgElement("polyline", {
        points: points.map(p => x(p.time) + "," + y(p.count)).join(" "),
        fill: "none", stroke: "#2a7ae2", "stroke-width": 2
    }));
    for (const p of points) {
        svg.appendChild(svgElement("circle", { cx: x(p.time), cy: y(p.count), r: 3, fill: "#2a7ae2" }));
    }
    document.getElementById("player-count-chart").appendChild(svg);
}

function showTopPlayers() {
    const body = document.getElementById("top-players");
    playerPlaytimeData.forEach((entry, index) => {
        const row = body.insertRow();
        row.insertCell().textContent = index + 1;
        row.insertCell().textContent = entry.player;
        row.insertCell().textContent = formatDuration(entry.time);
    });
}

showStats();
drawPlayerCountChart();
showTopPlayers();
